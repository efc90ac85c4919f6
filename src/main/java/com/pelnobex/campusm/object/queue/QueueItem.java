package com.pelnobex.campusm.object.queue;

/**
 * An entry of the upload retry queue: what to retry (type 1 = attendance item), the stored row it
 * refers to, and when it was queued.
 */
public class QueueItem {
    private final int type;
    private final int refId;
    private final long time;

    public QueueItem(int type, int refId, long time) {
        this.type = type;
        this.refId = refId;
        this.time = time;
    }

    public int getType() { return type; }
    public int getRefId() { return refId; }
    public long getTime() { return time; }
}
