/*
 * A serializable score with its maximum and a text description, set and read only through its
 * accessors; nothing checks that score stays within maxScore.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

public class OverallScore implements Serializable {
	private static final long serialVersionUID = 1L;
	private int score;
	private int maxScore;
	private String scoreDesc;

	public int getMaxScore() {
		return maxScore;
	}

	public int getScore() {
		return score;
	}

	public String getScoreDesc() {
		return scoreDesc;
	}

	public void setMaxScore(int maxScore) {
		this.maxScore = maxScore;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setScoreDesc(String scoreDesc) {
		this.scoreDesc = scoreDesc;
	}
}
