/*
 * Checks the regression predictor: how bootstrap and observed per-member values are grouped by
 * weekday and hour, how a prediction combines the weekday-hour mean with a trend and the
 * population, and how predictions are stored by lead time.
 */
package edu.calvarel.brirolor.maxon16.consumption.predictor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;
import org.junit.jupiter.api.Test;

class MultipleLinearRegressionTest
{
  private final TimeslotRepo timeslotRepo = new TimeslotRepo();
  private final MultipleLinearRegression predictor = new MultipleLinearRegression(timeslotRepo);
  private final CustomerInfo customer = new CustomerInfo("Home", 10, PowerType.CONSUMPTION);

  @Test
  void bootstrapAndObservedDataShareTheWeekdayAndHourOfTheirTimeslot ()
  {
    predictor.addBootstrapData(customer, -2.0, 200);
    predictor.addCustomerData(customer, -4.0, new Timeslot(200 + 168));
    predictor.addCustomerData(customer, -8.0, new Timeslot(201 + 168));
    // Slots 200, 368 and 536 lie one week (168) apart, so the query returns the two earlier values
    // in insertion order, while the value at 369 is not returned for 201.
    assertEquals(List.of(-2.0, -4.0), predictor.getTrainDataToTimeofDay(200 + 336, "Home"));
    assertEquals(List.of(), predictor.getTrainDataToTimeofDay(201, "Home"));
  }

  @Test
  void predictionIsTheWeekdayHourMeanPlusTheHourlyTrendScaledAndNegated ()
  {
    timeslotRepo.setCurrentTimeslot(400);
    predictor.addBootstrapData(customer, -3.0, 410 - 336);
    predictor.addBootstrapData(customer, -1.0, 410 - 168);
    // mean -2, the newer entry lies 1 above it: -1 kWh per member
    assertEquals(10.0, predictor.customerConsumption("Home", 10, 410), 1e-12);
    // The per-member -1 is scaled by the population and negated: 10 members give 10, 0 members
    // give 0, and 20 Home members in the total give 20.
    assertEquals(0.0, predictor.customerConsumption("Home", 0, 410));
    assertEquals(20.0, predictor.computeTotalNeededEnergy(Map.of("Home", 20), new Timeslot(410)), 1e-12);
  }

  @Test
  void trainDataCoversTheCustomersWholeHistoryAndSkipsHoursWithoutData ()
  {
    predictor.addBootstrapData(customer, -1.0, 24);
    predictor.addBootstrapData(customer, -2.0, 25);
    predictor.addBootstrapData(customer, -3.0, 48);
    assertEquals(List.of(-1.0, -2.0, -3.0), predictor.getTrainData("Home"));
    // Hour 0 holds only slots 24 and 48, so the -2 of slot 25 is left out.
    assertEquals(List.of(-1.0, -3.0), predictor.getTrainData("Home", 0));
  }

  @Test
  void theDailyTrendComparesEachRecentSlotWithThePredictionMadeForIt ()
  {
    CustomerInfo one = new CustomerInfo("One", 1, PowerType.CONSUMPTION);
    for (int ts = 24; ts < 360; ts++) {
      // Fourteen days of bootstrap data, each slot using -(ts % 24 + 1), e.g. -7 at every hour 6.
      predictor.addBootstrapData(one, -(ts % 24 + 1.0), ts);
    }
    timeslotRepo.setCurrentTimeslot(400);
    for (int ts = 401; ts <= 424; ts++) {
      // Called only for their effect of registering predictions for 401 to 424.
      predictor.customerConsumption("One", 1, ts);
    }
    // 401 to 403 each use 1 kWh less than predicted for them
    for (int ts = 401; ts <= 404; ts++) {
      timeslotRepo.setCurrentTimeslot(ts);
      predictor.addCustomerData(one, -(ts % 24 + 1.0) + 1, new Timeslot(ts));
    }
    // mean -7 at hour 6, plus the trend of 3
    assertEquals(4.0, predictor.customerConsumption("One", 1, 414), 1e-12);
  }

  @Test
  void predictionsAreKeptByLeadTimeAndOutOfRangeLeadsDropped ()
  {
    predictor.registerPrediction(100, 105, 7.0);
    predictor.registerPrediction(101, 105, 2.0);
    predictor.registerPrediction(102, 105, 1.0);
    predictor.registerPrediction(102, 105, 1.0);
    // Lead times 1 to 24 land at index lead - 1: 105 - 100 = 5 goes to index 4, the repeated lead
    // of 3 adds up to 2.0, and leads of 0 and 35 are dropped.
    predictor.registerPrediction(105, 105, 99.0);
    predictor.registerPrediction(70, 105, 99.0);
    double[] expected = new double[24];
    expected[4] = 7.0;
    expected[3] = 2.0;
    expected[2] = 2.0;
    assertArrayEquals(expected, predictor.getPredictions(105));
  }
}
