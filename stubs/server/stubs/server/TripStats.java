/*
 * Stand-in for the app's back-end (not served here): the figures of one trip (distance, times,
 * speeds, road types, parts of the day, harsh events, KPIs) computed from its track points, and the
 * statistics answers built from the trips kept in the stand-in's state.
 */
package stubs.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TripStats
{
	// roads by speed: up to 50 km/h urban, up to 90 extra-urban, above motorway;
	// parts of the day (UTC): morning 06-12, afternoon 12-20, night 20-06
	static final String[] ROADS = {"urban", "extraUrban", "motorway"};
	static final String[] PARTS = {"Morning", "Afternoon", "Night"};
	static final double OVERSPEED_KMH = 130, HARSH_MS2 = 3.0, IDLE_KMH = 3, LITRES_PER_100KM = 6.5;

	final Store.Trip trip;
	final long start, end;
	double km, maxKmh, idleS, drivenS, overspeedS, nightKm;
	final double[] roadKm = new double[3], roadMax = new double[3], partKm = new double[3];
	final double[][] roadPartKm = new double[3][3];
	final double[] speedAt, headingAt;
	final List<Map<String, Object>> events = new ArrayList<>();
	int harsh, speeding, braking, night, overall;

	TripStats(Store.Trip t)
	{
		trip = t;
		List<double[]> p = t.points;
		int n = p.size();
		start = (long) p.get(0)[0];
		end = (long) p.get(n - 1)[0];
		speedAt = new double[n];
		headingAt = new double[n];
		double prevKmh = 0, prevDt = 0;
		double[] overStart = null;
		for (int i = 1; i < n; i++)
		{
			double[] a = p.get(i - 1), b = p.get(i);
			double m = meters(a[1], a[2], b[1], b[2]), dt = (b[0] - a[0]) / 1000.0;
			double kmh = dt > 0 ? m / dt * 3.6 : 0;
			speedAt[i] = kmh;
			if (m > 0.5)   // a standing vehicle keeps its heading
				headingAt[i] = headingAt[i - 1] = bearing(a[1], a[2], b[1], b[2]);
			else
				headingAt[i] = headingAt[i - 1];
			km += m / 1000;
			maxKmh = Math.max(maxKmh, kmh);
			if (kmh < IDLE_KMH) idleS += dt; else drivenS += dt;
			int road = kmh <= 50 ? 0 : kmh <= 90 ? 1 : 2;
			int part = part((long) ((a[0] + b[0]) / 2));
			roadKm[road] += m / 1000;
			roadMax[road] = Math.max(roadMax[road], kmh);
			partKm[part] += m / 1000;
			roadPartKm[road][part] += m / 1000;
			if (i > 1)
			{
				double acc = (kmh - prevKmh) / 3.6 / ((dt + prevDt) / 2);
				if (Math.abs(acc) > HARSH_MS2)
				{
					harsh++;
					events.add(event(acc < 0 ? "Hard Braking Events" : "Hard Acceleration Events", a, a));
				}
			}
			if (kmh > OVERSPEED_KMH)
			{
				overspeedS += dt;
				if (overStart == null) overStart = a;
			}
			if (overStart != null && (kmh <= OVERSPEED_KMH || i == n - 1))
			{
				events.add(event("Overspeeding Events", overStart, kmh > OVERSPEED_KMH ? b : a));
				overStart = null;
			}
			prevKmh = kmh;
			prevDt = dt;
		}
		nightKm = partKm[2];
		double moving = Math.max(1, drivenS + idleS);
		speeding = clamp(100 - 300 * overspeedS / moving);
		braking = clamp(100 - 10 * harsh);
		night = km > 0 ? clamp(100 - 100 * nightKm / km) : 100;
		overall = clamp(0.5 * speeding + 0.3 * braking + 0.2 * night);
	}

	static int part(long millis)
	{
		int h = ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).getHour();
		return h >= 6 && h < 12 ? 0 : h >= 12 && h < 20 ? 1 : 2;
	}

	private static int clamp(double v)
	{
		return (int) Math.round(Math.max(0, Math.min(100, v)));
	}

	static String desc(double score)
	{
		return score >= 90 ? "EXCELLENT" : score >= 75 ? "VERY_GOOD" : score >= 60 ? "GOOD" : score >= 40 ? "POOR" : "VERY_POOR";
	}

	static double meters(double lat1, double lon1, double lat2, double lon2)
	{
		double r = 6_371_000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}

	static double bearing(double lat1, double lon1, double lat2, double lon2)
	{
		double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	private static Map<String, Object> event(String type, double[] from, double[] to)
	{
		return m("eventType", type, "startLatitude", from[1], "startLongitude", from[2], "endLatitude", to[1], "endLongitude", to[2],
				"startTimestamp", Store.full((long) from[0]), "endTimestamp", Store.full((long) to[0]));
	}

	double avgKmh()
	{
		return end > start ? km / ((end - start) / 3_600_000.0) : 0;
	}

	List<Map<String, Object>> kpis()
	{
		List<Map<String, Object>> list = new ArrayList<>();
		list.add(kpi("OV01", "Overall score", overall));
		list.add(kpi("SP01", "Speeding", speeding));
		list.add(kpi("BR01", "Harsh braking and acceleration", braking));
		list.add(kpi("NI01", "Night driving", night));
		return list;
	}

	static Map<String, Object> kpi(String code, String name, int value)
	{
		return m("code", code, "name", name, "value", value, "maxScore", 100, "scoreDesc", desc(value));
	}

	static Map<String, Object> score(int value)
	{
		return m("score", value, "maxScore", 100, "scoreDesc", desc(value));
	}

	/** The track points, every one at least granularity seconds after the previous one kept (the last always kept). */
	List<Map<String, Object>> points(int granularity, int offset)
	{
		List<Map<String, Object>> list = new ArrayList<>();
		List<double[]> p = trip.points;
		long last = Long.MIN_VALUE;
		for (int i = 0; i < p.size(); i++)
		{
			double[] q = p.get(i);
			boolean edge = i == 0 || i == p.size() - 1;
			if (!edge && q[0] - last < granularity * 1000L)
				continue;
			last = (long) q[0];
			String type = i == 0 ? "D" : (i == p.size() - 1 && trip.complete) ? "A" : "P";
			list.add(m("eventType", type, "latitude", round(q[1], 6), "longitude", round(q[2], 6), "timestamp", Store.full((long) q[0]),
					"heading", round(headingAt[i], 1), "speed", round(speedAt[i], 1)));
		}
		return offset > 0 ? new ArrayList<>(list.subList(Math.min(offset, list.size()), list.size())) : list;
	}

	/** One entry of the STAT tripStatistics answer. */
	Map<String, Object> statistics()
	{
		return m("tripID", trip.id, "start", Store.full(start), "end", Store.full(end),
				"totalDistance", round(km, 3), "averageSpeed", round(avgKmh(), 1),
				"estimatedFuelConsumption", round(km * LITRES_PER_100KM / 100, 2),
				"maxSpeedUrban", round(roadMax[0], 1), "maxSpeedExtraUrban", round(roadMax[1], 1), "maxSpeedMotorway", round(roadMax[2], 1),
				"maxSpeedOverall", round(maxKmh, 1), "totalDrivenTime", (int) drivenS, "totalIdleTime", (int) idleS,
				"totalDistanceNoGps", 0, "totalDistanceUrban", round(roadKm[0], 3), "totalDistanceExtraUrban", round(roadKm[1], 3),
				"totalDistanceMotorway", round(roadKm[2], 3), "kpis", kpis(), "overallScore", score(overall), "tripPoints", points(0, 0));
	}

	// ---------------------------------------------------------------------------------------
	// statistics over a set of trips
	// ---------------------------------------------------------------------------------------

	static List<TripStats> of(List<Store.Trip> trips, long from, long to)
	{
		List<TripStats> list = new ArrayList<>();
		for (Store.Trip t : trips)
		{
			long s = (long) t.points.get(0)[0];
			if (s >= from && s <= to)
				list.add(new TripStats(t));
		}
		return list;
	}

	static double totalKm(List<TripStats> list)
	{
		double km = 0;
		for (TripStats s : list) km += s.km;
		return km;
	}

	/** Distance-weighted mean of each KPI of the trips; null without trips. */
	static Map<String, Integer> meanKpis(List<TripStats> list)
	{
		double km = totalKm(list);
		if (list.isEmpty()) return null;
		double[] sum = new double[4];
		for (TripStats s : list)
		{
			double w = km > 0 ? s.km / km : 1.0 / list.size();
			sum[0] += w * s.overall;
			sum[1] += w * s.speeding;
			sum[2] += w * s.braking;
			sum[3] += w * s.night;
		}
		Map<String, Integer> mean = new LinkedHashMap<>();
		mean.put("OV01", clamp(sum[0]));
		mean.put("SP01", clamp(sum[1]));
		mean.put("BR01", clamp(sum[2]));
		mean.put("NI01", clamp(sum[3]));
		return mean;
	}

	static List<Map<String, Object>> kpiList(Map<String, Integer> mean)
	{
		List<Map<String, Object>> list = new ArrayList<>();
		String[] names = {"Overall score", "Speeding", "Harsh braking and acceleration", "Night driving"};
		int i = 0;
		for (Map.Entry<String, Integer> e : mean.entrySet())
			list.add(kpi(e.getKey(), names[i++], e.getValue()));
		return list;
	}

	/** Morning/afternoon/night distance of the trips starting in each period [from, to). */
	static Map<String, Object> dayParts(List<TripStats> list, long from, long to, String key, String label)
	{
		double[] km = new double[3];
		for (TripStats s : list)
			if (s.start >= from && s.start < to)
				for (int i = 0; i < 3; i++) km[i] += s.partKm[i];
		return m(key, label, "morning", round(km[0], 2), "afternoon", round(km[1], 2), "night", round(km[2], 2));
	}

	static List<Map<String, Object>> daily(List<TripStats> list, long from, long to)
	{
		List<Map<String, Object>> days = new ArrayList<>();
		for (LocalDate d = day(from); !d.isAfter(day(to)); d = d.plusDays(1))
		{
			long s = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			days.add(dayParts(list, s, s + Store.DAY, "day", Store.full(s)));
		}
		return days;
	}

	static List<Map<String, Object>> monthly(List<TripStats> list, long from, long to)
	{
		List<Map<String, Object>> months = new ArrayList<>();
		for (LocalDate d = day(from).withDayOfMonth(1); !d.isAfter(day(to)); d = d.plusMonths(1))
		{
			long s = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			long e = d.plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			months.add(dayParts(list, s, e, "month", Store.full(s)));
		}
		return months;
	}

	static LocalDate day(long millis)
	{
		return Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate();
	}

	static Map<String, Object> roadTypes(List<TripStats> list)
	{
		double[] km = new double[3];
		for (TripStats s : list)
			for (int i = 0; i < 3; i++) km[i] += s.roadKm[i];
		return m("urban", round(km[0], 2), "extraUrban", round(km[1], 2), "motorway", round(km[2], 2));
	}

	/** Distance by road type and part of the day (km) and its share of the whole distance (%). */
	static Map<String, Object> roadTypeDayParts(List<TripStats> list)
	{
		double total = totalKm(list);
		Map<String, Object> res = new LinkedHashMap<>();
		for (int r = 0; r < 3; r++)
		{
			double roadTotal = 0;
			for (int p = 0; p < 3; p++)
			{
				double km = 0;
				for (TripStats s : list) km += s.roadPartKm[r][p];
				roadTotal += km;
				res.put(ROADS[r] + "Distance" + PARTS[p], round(km, 2));
				res.put(ROADS[r] + PARTS[p], total > 0 ? round(100 * km / total, 1) : 0.0);
			}
			res.put("total" + Character.toUpperCase(ROADS[r].charAt(0)) + ROADS[r].substring(1), total > 0 ? round(100 * roadTotal / total, 1) : 0.0);
		}
		return res;
	}

	static final double[] JOURNEY_LIMITS = {1, 8, 16, 80};
	static final String[] JOURNEY_COUNT = {"under1KM", "over1KMTo8KM", "over8KMTo16KM", "over16KMTo80KM", "over80KM"};
	static final String[] JOURNEY_DIST = {"Under1Km", "Over1KmTo8Km", "Over8KmTo16Km", "Over16KmTo80Km", "Over80Km"};

	static int bucket(double km)
	{
		int b = 0;
		while (b < JOURNEY_LIMITS.length && km > JOURNEY_LIMITS[b]) b++;
		return b;
	}

	/** Share of the trips (%) in each length class, with the average, total and share of distance per class. */
	static Map<String, Object> journeys(List<TripStats> list, boolean withDistances)
	{
		int[] count = new int[5];
		double[] km = new double[5];
		for (TripStats s : list)
		{
			count[bucket(s.km)]++;
			km[bucket(s.km)] += s.km;
		}
		double total = totalKm(list);
		Map<String, Object> res = new LinkedHashMap<>();
		for (int b = 0; b < 5; b++)
		{
			res.put(JOURNEY_COUNT[b], list.isEmpty() ? 0.0 : round(100.0 * count[b] / list.size(), 1));
			if (!withDistances) continue;
			res.put("averageDistance" + JOURNEY_DIST[b], count[b] > 0 ? round(km[b] / count[b], 2) : 0.0);
			res.put("totalDistance" + JOURNEY_DIST[b], round(km[b], 2));
			res.put("percentageDistance" + JOURNEY_DIST[b], total > 0 ? round(100 * km[b] / total, 1) : 0.0);
		}
		return res;
	}

	static double round(double v, int digits)
	{
		double f = Math.pow(10, digits);
		return Double.isFinite(v) ? Math.round(v * f) / f : 0;
	}

	static Map<String, Object> m(Object... kv)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			map.put((String) kv[i], kv[i + 1]);
		return map;
	}
}
