/*
 * Holds one serializable KPI entry with a name, code, integer value, score description and maximum
 * score, exposed through getters and setters.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class KPI implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name;
    private String code;
    private int value;
    private String scoreDesc;    
    private int maxScore;
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        // Identity rests on code alone. Two KPIs with the same code but different values are equal
        // and share a hash code, so a HashSet keeps only the first one added.
        KPI kpi = (KPI) o;
        
        return code.equals(kpi.code);

    }
    
    @Override
    public int hashCode() {
        return code.hashCode();
    }

	public String getCode() {
		return code;
	}

	public int getMaxScore() {
		return maxScore;
	}

	public String getName() {
		return name;
	}

	public String getScoreDesc() {
		return scoreDesc;
	}

	public int getValue() {
		return value;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMaxScore(int maxScore) {
		this.maxScore = maxScore;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScoreDesc(String scoreDesc) {
		this.scoreDesc = scoreDesc;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
