package edu.calvarel.brirolor.maxon16.consumption.predictor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon16.TimeSlotList;

/**
 * Stores usage per customer in three layouts: a flat sequence (customerData), per hour of day
 * (customerDataByHour, 24 slots) and per weekday and hour (customerDataByWeekdayAndHour).
 * Totals are kept per slot in totalConsume and per weekday and hour in
 * totalConsumeByWeekdayAndHour.
 */
public abstract class ConsumptionPredictor {

	protected static Logger log = LogManager
			.getLogger(ConsumptionPredictor.class);

	protected final Map<String, LinkedList<Double>> customerData;
	protected final Map<String, TimeSlotList[]> customerDataByHour;
	protected final Map<String, Map<Integer, Map<Integer, List<Double>>>> customerDataByWeekdayAndHour;
	protected final Map<Integer, Map<Integer, List<Double>>> totalConsumeByWeekdayAndHour;

	protected final Map<Integer, double[]> predicts;

	protected final Map<Integer, Double> totalConsume;
	protected final Map<Integer, Double> totalProduction;

	protected final Map<Integer, Double> marketShare;
	protected TimeslotRepo timeslotRepo;
	private static final double BOOTSTRAP_CORRECTION = 1.;

	public ConsumptionPredictor(TimeslotRepo timeslotRepo) {
		customerData = new HashMap<>();
		customerDataByHour = new HashMap<>();
		customerDataByWeekdayAndHour = new HashMap<>();
		predicts = new HashMap<>();
		totalConsume = new HashMap<>();
		totalProduction = new HashMap<>();
		this.marketShare = new HashMap<>();
		this.timeslotRepo = timeslotRepo;
		totalConsumeByWeekdayAndHour = new HashMap<>();
	}

	/**
	 * customerDataByWeekdayAndHour, totalConsumeByWeekdayAndHour and marketShare keep their contents.
	 */
	public void reset() {
		customerData.clear();
		customerDataByHour.clear();
		predicts.clear();
		totalConsume.clear();
		totalProduction.clear();
	}

	/**
	 * customerDataByWeekdayAndHour entries are never created here, only in addBootstrapData. A customer, weekday
	 * or hour without bootstrap data is logged and left out of that layout.
	 */
	public void addCustomerData(CustomerInfo customer, Double usage, Timeslot ts) {
		String customerName = customer.getName();
		if (customerData.get(customerName) == null) {
			customerData.put(customerName, new LinkedList<Double>());
		}
		customerData.get(customerName).add(usage);
		if (customerDataByHour.get(customerName) == null) {
			customerDataByHour.put(customerName, new TimeSlotList[24]);
		}
		if (customerDataByHour.get(customerName)[ts.slotInDay()] == null) {
			customerDataByHour.get(customerName)[ts.slotInDay()] = new TimeSlotList();
		}
		customerDataByHour.get(customerName)[ts.slotInDay()].add(usage);
		try {
			customerDataByWeekdayAndHour.get(customerName).get(ts.dayOfWeek())
					.get(ts.slotInDay()).add(usage);
		} catch (NullPointerException e) {
			log.error("getTrainDataToTimeofDay for " + customer + " at timeslot "
					+ ts.dayOfWeek() + "/" + ts.slotInDay());
		}
	}

	public double[] forecastOneWeek(String Customer, Timeslot now) {
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Bootstrap index ts maps to hour ts % 24 and weekday ts / 24 % 7 + 1 (1..7). For example, ts
	 * 200 gives hour 8 and weekday 2. The same mapping is used by the lookups and totals below, so
	 * keys match.
	 */
	public void addBootstrapData(CustomerInfo customer, Double usage, int ts) {
		usage *= BOOTSTRAP_CORRECTION;

		String customerName = customer.getName();

		if (customerData.get(customerName) == null) {
			customerData.put(customerName, new LinkedList<Double>());
		}
		customerData.get(customerName).add(usage);
		if (customerDataByHour.get(customerName) == null) {
			customerDataByHour.put(customerName, new TimeSlotList[24]);
		}
		if (customerDataByHour.get(customerName)[ts % 24] == null) {
			customerDataByHour.get(customerName)[ts % 24] = new TimeSlotList();
		}
		customerDataByHour.get(customerName)[ts % 24].add(usage);
		if (customerDataByWeekdayAndHour.get(customerName) == null) {
			customerDataByWeekdayAndHour.put(customerName, new HashMap<Integer, Map<Integer, List<Double>>>());
		}
		if (customerDataByWeekdayAndHour.get(customerName).get(ts / 24 % 7 + 1) == null) {
			customerDataByWeekdayAndHour.get(customerName).put(ts / 24 % 7 + 1, new HashMap<Integer, List<Double>>());
		}

		if (customerDataByWeekdayAndHour.get(customerName).get(ts / 24 % 7 + 1).get(ts % 24) == null) {
			customerDataByWeekdayAndHour.get(customerName).get(ts / 24 % 7 + 1).put(ts % 24,
					new LinkedList<Double>());

		}
		customerDataByWeekdayAndHour.get(customerName).get(ts / 24 % 7 + 1).get(ts % 24).add(usage);

	}

	/**
	 * Returns the history for the weekday and hour of timeslotIndex. A null entry is replaced by
	 * the nearest earlier value. Missing data is logged and gives an empty list.
	 */
	public List<Double> getTrainDataToTimeofDay(int timeslotIndex, String customer) {
		List<Double> returnList = new LinkedList<>();
		try{
		List<Double> list = customerDataByWeekdayAndHour.get(customer).get(timeslotIndex / 24 % 7 + 1).get(timeslotIndex % 24);

		for (int i = 0; i < list.size(); i++) {
			Double value = list.get(i);
			int j = i;
			while (value == null) {
				value = list.get(--j);
			}

			returnList.add(value);

		}
		}catch(NullPointerException e){
			log.error("getTrainDataToTimeofDay for " + customer + " at timeslot "
					+ timeslotIndex);
		}

		return returnList;
	}

	public List<Double> getTrainData(String customer) {
		LinkedList<Double> list = new LinkedList<>();
		for (int i = 0; i < customerData.get(customer).size(); i++) {
			int d = 0;
			Double value = customerData.get(customer).get(i);
			while (value == null) {
				value = customerData.get(customer).get(i + d);
				d -= 24;
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Fills null entries in every hour-of-day list in place from the nearest earlier entry, and
	 * skips hours without data. It then returns the list for hour "time" (0..23).
	 */
	public TimeSlotList getTrainData(String customer, int time) {
		TimeSlotList[] list = customerDataByHour.get(customer);
		for (TimeSlotList timeList : list) {
			if (timeList == null) {
				continue;
			}
			for (int i = timeList.size() - 1; i >= 0; i--) {
				Double value = timeList.get(i);
				int d = 0;
				while (value == null) {
					value = timeList.get(i + d);
					d--;
				}
				timeList.set(i, value);
			}
		}

		return list[time];
	}

	/**
	 * Null entries are overwritten in place with the value 168 slots (one week) earlier. The
	 * stored map itself is returned.
	 */
	public Map<String, LinkedList<Double>> getTrainData() {

		for (Map.Entry<String, LinkedList<Double>> entrySet : customerData
				.entrySet()) {
			LinkedList<Double> value = entrySet.getValue();
			for (int i = 0; i < value.size(); i++) {

				if (value.get(i) == null) {
					value.set(i, value.get(i - 168));
				}
			}

		}
		return customerData;
	}

	/**
	 * Returns up to n values from indices first to last-1, so the newest entry is excluded. For
	 * example, size 10 and n 3 give indices 6, 7 and 8. A null is replaced by the value 24 slots
	 * earlier.
	 */
	public List<Double> getLearnData(int n, String customer) {
		int first, last;
		last = (customerData.get(customer).size() - 1);

		if ((customerData.get(customer).size() - n - 1) > 0) {
			first = (customerData.get(customer).size() - n - 1);
		} else {
			first = 0;
		}

		List<Double> list = new LinkedList<>();
		for (int i = first; i < last; i++) {
			int d = 0;
			Double value = customerData.get(customer).get(i);

			while (value == null) {
				value = customerData.get(customer).get(i + d);
				d -= 24;
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Customers with zero subscribers are skipped here. The Timeslot overload below does not skip
	 * them.
	 */
	public double computeTotalNeededEnergy(
			Map<String, Integer> customerSubscriptions, PowerType powerTyp) {
		double totalNeededEnergy = 0.;
		for (Map.Entry<String, Integer> entry : customerSubscriptions.entrySet()) {
			if (entry.getValue() != 0) {
				totalNeededEnergy += customerConsumption(entry.getKey(),
						entry.getValue(), powerTyp);
			}
		}
		return totalNeededEnergy;
	}

	public double computeTotalNeededEnergy(
			Map<String, Integer> customerSubscriptions, Timeslot t) {
		double totalNeededEnergy = 0.;
		for (Map.Entry<String, Integer> entry : customerSubscriptions.entrySet()) {
			totalNeededEnergy += customerConsumption(entry.getKey(),
					entry.getValue(), t);
		}
		return totalNeededEnergy;
	}

	/**
	 * Forecast consumption for a population
	 *
	 * @param customer
	 *            The customer to forecast for
	 * @param population
	 *            The number of customers
	 * @param powerTyp
	 *            the PowerType of the tariff
	 * @return The forecast for one timeslot
	 */
	public abstract double customerConsumption(String customer,
			int population, PowerType powerTyp);

	/**
	 * Forecast consumption for a timeslot for a population
	 *
	 * @param customer
	 *            The customer to forecast for
	 * @param population
	 *            The number of customers
	 * @param ts
	 *            the timeslot to predict for
	 * @return The forecast for the timeslot
	 */
	public abstract double customerConsumption(String customer,
			int population, Timeslot ts);

	/**
	 * Predicts total usage for all customers for a timeslot.
	 *
	 * @param ts
	 *            Timeslot to predict for
	 * @return Predicted total usage
	 */
	public abstract double predictTotalUsage(int ts);

	/**
	 * Predicts the usage for a customer for a timeslot.
	 *
	 * @param customer
	 *            Customer name
	 * @param population
	 *            Number of customers
	 * @param ts
	 *            Timeslot to predict for
	 * @return Predicted total usage
	 */
	public abstract double customerConsumption(String customer,
			int population, int ts);

	/**
	 * Adds amount to the total consumption for timeslot ts.
	 *
	 * @param ts
	 *            Timeslot the amount belongs to
	 * @param amount
	 *            Consumed amount
	 */
	public void addToTotalConsumption(int ts, double amount) {
		// Amounts for the same ts are summed in totalConsume, but each amount is appended
		// separately to the weekday/hour list.
		if (!totalConsume.containsKey(ts)) {
			totalConsume.put(ts, 0.);
		}
		totalConsume.put(ts, totalConsume.get(ts) + amount);

		int weekDay = ts / 24 % 7 + 1;
		int hourOfDay = ts % 24;
		if (totalConsumeByWeekdayAndHour.containsKey(weekDay)) {

			if (totalConsumeByWeekdayAndHour.get(weekDay).containsKey(hourOfDay)) {
				totalConsumeByWeekdayAndHour.get(weekDay).get(hourOfDay).add(amount);
			} else {
				List<Double> amounts = new LinkedList<>();
				amounts.add(amount);
				totalConsumeByWeekdayAndHour.get(weekDay).put(hourOfDay, amounts);

			}

		} else {
			List<Double> amounts = new LinkedList<>();
			amounts.add(amount);
			Map<Integer, List<Double>> days = new HashMap<>();

			days.put(hourOfDay, amounts);
			totalConsumeByWeekdayAndHour.put(weekDay, days);

		}

	}

	public Double getTotalConsumption(int ts) {
		if (!totalConsume.containsKey(ts)) {
			return null;
		}
		return totalConsume.get(ts);
	}

	/**
	 * Returns an empty list when the weekday or the hour has no data.
	 */
	public List<Double> getTotalConsumptionToTimeOfDay(int ts) {
		if (!totalConsumeByWeekdayAndHour.containsKey(ts / 24 % 7 + 1)) {
			return new LinkedList<>();
		}
		if (!totalConsumeByWeekdayAndHour.get(ts / 24 % 7 + 1).containsKey(ts % 24)) {
			return new LinkedList<>();
		}
		return totalConsumeByWeekdayAndHour.get(ts / 24 % 7 + 1).get(ts % 24);
	}

	/**
	 * Adds amount to the total production for timeslot ts.
	 *
	 * @param ts
	 *            Timeslot the amount belongs to
	 * @param amount
	 *            Produced amount
	 */
	public void addToTotalProduction(int ts, double amount) {
		if (!totalProduction.containsKey(ts)) {
			totalProduction.put(ts, 0.0);
		}
		totalProduction.put(ts, totalProduction.get(ts) + amount);
	}

	/**
	 * Gets the total production for timeslot ts.
	 *
	 * @param ts
	 *            Timeslot to look up
	 * @return Total production, or null if none was recorded
	 */
	public Double getTotalProduction(int ts) {
		if (!totalProduction.containsKey(ts)) {
			return null;
		}
		return totalProduction.get(ts);
	}

	/**
	 * Stores predictions by lead time: index = forTs - inTs - 1. For example, inTs 100 and forTs
	 * 105 give index 4. Leads outside 0..23 are logged and dropped, though the array is still
	 * created. Amounts at the same lead add up.
	 */
	public void registerPrediction(int inTs, int forTs, double amount) {
		int diff = forTs - inTs - 1;
		if (!predicts.containsKey(forTs)) {
			predicts.put(forTs, new double[24]);
		}
		if (diff < 0 || diff > 23) {
			System.out
					.println("Error storing predictions, out-of-bounds! " + inTs
							+ "/" + forTs);
			log.error(
					"Error storing predictions, out-of-bounds! " + inTs + "/"
							+ forTs);
		} else {
			predicts.get(forTs)[diff] += amount;
		}
	}

	public double[] getPredictions(int forTs) {
		return predicts.get(forTs);
	}

	/**
	 * More than 6 slots ahead uses the same-hour value one day back. Nearer slots chain short
	 * forecasts up to t. Both use weight 0.8, lag 24 and 5 steps.
	 */
	public double predictConsumption(int t) {
		Map<Integer, Double> d = totalConsume;
		double prediction;
		int now = timeslotRepo.currentSerialNumber();
		if ((t - now) > 6) {
			prediction = gradient_predict_long(d, t, 0.8, 24, 5);
		} else {
			prediction = gradient_predict_predictive(d, t, 0.8, 24, 5, t - now);
		}

		return prediction;

	}

	/**
	 * Nulls add nothing but still count in the divisor. An empty list gives NaN.
	 */
	private double average(List<Double> l) {
		double sum = 0;

		for (Double el : l) {
			if (el != null)
				sum += el;
		}
		return sum / l.size();
	}

	/**
	 * Collects values at t - back - lag*i for i = 1..steps, skipping missing keys. For example, t
	 * 200, back 0 and lag 24 give 176, 152, 128, 104 and 80.
	 */
	private List<Double> get_history_data(Map<Integer, Double> data, int t,
			int back, int lag, int steps) {
		List<Double> l = new LinkedList<Double>();

		for (int i = 1; i <= steps; i++) {
			if (data.containsKey(t - back - lag * i)) {
				l.add(data.get(t - back - lag * i));
			}
		}
		return l;
	}

	/**
	 * The relative change between the lag-spaced average and the one a slot earlier scales the
	 * value at t-1. That result is weighted against the average: weight*(v*(1+change)) +
	 * (1-weight)*avg.
	 */
	private double gradient_predict_short(Map<Integer, Double> data, int t,
			double weight, int lag, int steps) {

		List<Double> now_history = get_history_data(data, t, 0, lag, steps);
		List<Double> prev_history = get_history_data(data, t, 1, lag, steps);

		double avg = average(now_history);
		double avg_prev = average(prev_history);

		double steigung = (avg - avg_prev) / avg_prev;

		double predict = (data.get(t - 1) + data.get(t - 1) * steigung)
				* weight + avg * (1 - weight);

		return predict;
	}

	/**
	 * Weighted mix of the value one lag back and the lag-spaced average. For example, 0.8*100 +
	 * 0.2*90 = 98.
	 */
	private double gradient_predict_long(Map<Integer, Double> data, int t,
			double weight, int lag, int steps) {

		List<Double> now_history = get_history_data(data, t, 0, lag, steps);
		double avg = average(now_history);
		double predict = data.get(t - lag) * weight + avg * (1 - weight);

		return predict;
	}

	/**
	 * Works on a copy, so intermediate forecasts never enter totalConsume. Each step can use the
	 * previous forecast as its t-1 value. For example, lookback 3 forecasts t-2, t-1 and t.
	 */
	private double gradient_predict_predictive(Map<Integer, Double> d, int t,
			double weight, int lag, int steps, int lookback) {
		Map<Integer, Double> data = new HashMap<Integer, Double>();
		data.putAll(d);

		double p = 0;

		for (int i = t - lookback + 1; i <= t; i++) {
			p = gradient_predict_short(data, i, weight, lag, steps);
			data.put(i, p);
		}

		data.clear();
		return p;
	}
}
