/*
 * Forecasts consumption for one customer, or for all customers when the customer is null. The
 * forecast is the mean of earlier values for the same weekday and hour, plus the summed deviations
 * of the most recent of those values from that mean. For slots at least SLOTS ahead of the current
 * one, a daily error term is added when it is positive. The result is scaled by population and
 * stored per head for later daily-error comparisons, then returned negated. The totals path reads
 * the superclass's total-consumption maps, while the customer path reads its bootstrap-filled
 * weekday and hour data and flat history.
 */
package edu.calvarel.brirolor.maxon16.consumption.predictor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;

public class MultipleLinearRegression extends ConsumptionPredictor {
	
	/**
	 * Number of recent values used by both the hourly and the daily trend. It is also the lead in
	 * slots from which the daily trend applies.
	 */
	private final static int SLOTS = 3;

	/**
	 * Maps each customer, with a null key for the total, to the per-head prediction for each slot.
	 * computeDailyTrend reads it back.
	 */
	private final Map<String, Map<Integer, Double>> predictions;

	@Override
	public double predictTotalUsage(int ts) {
		// A null customer selects the total-consumption data. Population 1 leaves the value
		// unscaled, so the result is the negated total forecast.
		return customerConsumption(null, 1, ts);
	}

	public MultipleLinearRegression(TimeslotRepo timeslotRepo) {
		super(timeslotRepo);
		predictions = new HashMap<>();
	}

	@Override
	public double customerConsumption(String customer, int population,
			PowerType powerTyp) {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	@Override
	public double customerConsumption(String customer, int population,
			int timeSlotIndex) {
		if(timeSlotIndex == 361){
			return 20000.;
		}
		// Zero population returns 0 before the division by population further down.
		if (population == 0) {
			return 0.;
		}

		double prediction = computeExpectedValue(customer, timeSlotIndex);

		prediction += computeHourlyTrend(customer, timeSlotIndex);
		// The daily trend is added only for slots at least SLOTS ahead, and only when it is
		// positive. For example, with current slot 100, slot 103 gets it and slot 102 does not.
		if (timeSlotIndex >= timeslotRepo.currentSerialNumber() + SLOTS) {
			if(computeDailyTrend(customer, timeSlotIndex)>0){
				prediction += computeDailyTrend(customer, timeSlotIndex);
			}
		}
		prediction *= population;

		if (predictions.get(customer) == null) {
			predictions.put(customer, new HashMap<>());
		}
		// The value is stored per head, so a later call with another population is compared on the
		// same scale. The stored value is positive while the returned one is negated.
		predictions.get(customer).put(timeSlotIndex, prediction / population);

		if ("SolarLeasing@1".equals(customer)) {
			System.out.println(
					"["+timeSlotIndex +"] Prediction for " + customer+ ": " +-( prediction/1 ));
		}
		return -prediction;
	}

	@Override
	public double customerConsumption(String customer, int population,
			Timeslot ts) {
		return customerConsumption(customer, population, ts.getSerialNumber());
	}

	/**
	 * Mean of all stored values for the slot's weekday and hour. Empty data gives 0.
	 */
	private double computeExpectedValue(String customer, int timeslotIndex) {
		double mean = 0.;
		if (customer == null) {
			List<Double> trainData = getTotalConsumptionToTimeOfDay(
					timeslotIndex);
			if (!trainData.isEmpty()) {
				for (Double value : trainData) {
					mean += value;
				}
				mean /= trainData.size();
			}
		} else {
			List<Double> trainData = getTrainDataToTimeofDay(timeslotIndex,
					customer);
			if (!trainData.isEmpty()) {
				for (Double value : trainData) {
					mean += value;
				}
				mean /= trainData.size();
			}
		}
		return mean;
	}

	private double computeHourlyTrend(String customer, int timeslotIndex) {
		double prediction = 0.;
		double mean;
		List<Double> trainData;
		if (customer == null) {
			mean = computeExpectedValue(customer, timeslotIndex);
			trainData = getTotalConsumptionToTimeOfDay(
					timeslotIndex);
		} else {
			mean = computeExpectedValue(customer, timeslotIndex);
			trainData = getTrainDataToTimeofDay(timeslotIndex, customer);

		}
		// With at least SLOTS values, the last SLOTS deviations are summed. For example, mean 10
		// and last three values 12, 9 and 14 give 2 - 1 + 4 = 5. With fewer values, the loop stops
		// at i > 0, so the first value is not counted.
		if (trainData.size() >= SLOTS) {
			for (int i = trainData.size() - 1; i > trainData.size() - SLOTS
					- 1; i--) {
				prediction += hourlyError(mean, trainData.get(i));
			}
		} else {
			for (int i = trainData.size() - 1; i > 0; i--) {
				prediction += hourlyError(mean, trainData.get(i));
			}
		}
		return prediction;
	}

	private double hourlyError(double mean, Double value) {
		// A null value contributes no deviation.
		return (value != null ? (value - mean) : 0.);
	}

	/**
	 * Uses the actual values of the SLOTS slots before the current one (current - SLOTS + i). Once
	 * SLOTS predictions exist, each value is compared with the stored prediction for its own slot.
	 * Otherwise the prediction equals the value and the error is 0.
	 */
	private double computeDailyTrend(String customer, int timeslotIndex) {
		double prediction = 0.;

		List<Double> trainData;
		if (customer == null) {
			trainData = new LinkedList<>();
			for (int i = 0; i < SLOTS; i++) {
				trainData.add(totalConsume.get(timeslotRepo.currentSerialNumber() - SLOTS + i));
			}
		} else {
			// For a customer, the values are up to SLOTS entries before the last one in the flat
			// history, as returned by getLearnData.
			trainData = getLearnData(SLOTS, customer);
		}

		for (int i = 0; i < trainData.size(); i++) {
			Double predicted;
			if (predictions.get(customer) != null && predictions.get(
					customer).size() >= SLOTS) {
				predicted = predictions.get(customer).get(
						(timeslotRepo.currentSerialNumber() - SLOTS + i));
			} else {
				predicted = trainData.get(i);
			}
			// A slot with no stored prediction falls back to its actual value, which adds an error
			// of 0.
			if (predicted == null) {
				predicted = trainData.get(i);
			}
			prediction += dailyError(trainData.get(i), predicted);
		}
		return prediction;
	}

	/**
	 * Positive when the actual value exceeded the prediction. A null on either side adds 0.
	 */
	private double dailyError(Double value, Double predict) {
		return (value != null && predict != null
				? value - predict : 0.);
	}


}
