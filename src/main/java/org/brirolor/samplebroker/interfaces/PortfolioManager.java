package org.brirolor.samplebroker.interfaces;

import java.util.List;

import org.brirolor.common.TariffSpecification;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;

/**
 * The broker's customers as the wholesale and tariff parts see them.
 */
public interface PortfolioManager
{
  /** The predictions made for a timeslot, by lead time (index 0 made one timeslot ahead). */
  double[] getPredictions (int forTimeslot);

  /** The energy (kWh) the broker's customers are predicted to need in a timeslot. */
  double myCollectUsage (Timeslot timeslot);

  void registerPrediction (int inTimeslot, int forTimeslot, double kWh);

  /** For each hour of the day, the largest bootstrap consumption of all consumption customers (kWh, negative). */
  double[] getDemandPeaksBootstrap ();

  /** For each hour of the day, the mean bootstrap consumption of all consumption customers (kWh, negative). */
  double[] getDemandPeaksBootstrapCenter ();

  List<TariffSpecification> getCompetingTariffs (PowerType powerType);
}
