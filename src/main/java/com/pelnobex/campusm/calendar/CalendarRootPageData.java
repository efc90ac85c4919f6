package com.pelnobex.campusm.calendar;

import java.io.Serializable;

/** One calendar view of the calendar list: its order, its name and its calendar type code. */
public class CalendarRootPageData implements Serializable {
    private String order;
    private String desc;
    private String calType;

    public String getOrder() { return order; }
    public void setOrder(String order) { this.order = order; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getCalType() { return calType; }
    public void setCalType(String calType) { this.calType = calType; }
}
