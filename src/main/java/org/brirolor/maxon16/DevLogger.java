package org.brirolor.maxon16;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DevLogger {
    
    
    /**ODER-Verknuepfungen mit >> Binaerzahlen ergeben andere Zahlen<< 
     **/
    public final static int LOG_CH = 1;
    public final static int LOG_TU = 2;
    public final static int LOG_WC = 4;
    public final static int LOG_TARIFF = 1 << 3;
    public final static int LOG_BALANCE = 22;
    public final static int LOG_OLD = 50;
    public final static int LOG_WHOLESALE = 100;
    public final static int ALL = 31;
    
    //Bestimmt, was die Konsolen-Ausgaben darstellen. Wichtig: 0 loggt gar nichts
    private static final int MODE = LOG_TARIFF;

    private static final boolean WRITE_TO_LOG_FILE = true;
    private static Logger log = LogManager.getLogger(DevLogger.class);
    
    
    /**
     * Gibt logging-systemOuts auf der Konsole und im Log wieder abhaengig von der Mode-Struktur 
     * 
     * @param mode Bitmaske, die vollstaendig in MODE enthalten sein muss
     * @param sout auszugebender Text
     */
    public static void systemOut(int mode, String sout) {
        
        // Prints only if every bit of mode is also set in MODE. With MODE 8, LOG_TARIFF passes
        // (8&8=8) but LOG_WHOLESALE does not (100&8=0), and neither does LOG_BALANCE (22&8=0).
        if((mode&MODE) == mode) {
            // A message that passes goes to both the console and the log.
            System.out.println(sout);
            log.info(sout);
        }
    }
}
