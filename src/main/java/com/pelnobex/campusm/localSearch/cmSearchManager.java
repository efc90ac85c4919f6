package com.pelnobex.campusm.localSearch;

/** Local searches over the stored data. */
public class cmSearchManager {
    /** Set by a newer search so that an older one does not publish its results. */
    public static class InterruptHandler {
        public boolean interrupted = false;
    }
}
