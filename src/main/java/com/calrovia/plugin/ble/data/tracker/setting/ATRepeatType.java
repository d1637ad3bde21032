/*
 * Defines alarm repeat modes as bit flags. Once, EveryDay, EveryMonth and EveryYear sit in the low
 * bits, and the seven weekdays run from 0x10 through 0x400. EveryWeek, Weekend and WorkingDay are
 * unions of those day bits. getRepeatType maps a raw value back to a constant, and toWeekDays
 * expands a raw value into a list of ATWeekDay values.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * 警报重复方式
 */
public enum ATRepeatType {

    /**
     * 一次性响起
     */
    Once(0x01),
    /**
     * 每天
     */
    EveryDay(0x02),
    /**
     * 每月
     */
     EveryMonth(0x04),
    /**
     * 每年
     */
    EveryYear(0x08),
    /**
     * 每周星期一
     */
    Monday(0x10),
    /**
     * 每周星期二
     */
    Tuesday(0x20),
    /**
     * 每周星期三
     */
    Wednesday(0x40),
    /**
     * 每周星期四
     */
    Thursday(0x80),
    /**
     * 每周星期五
     */
    Friday(0x100),
    /**
     * 每周星期六
     */
    Saturday(0x200),
    /**
     * 每周星期日
     */
    Sunday(0x400),
    /**
     * 每周
     */
    EveryWeek(0x7f0),
    /**
     * 周末星期六&星期日
     */
    Weekend(0x600),

    /**
     * 工作日
     */
    WorkingDay(0x1F0);

    private int value;

    public int getValue()
    {
        return value;
    }

    ATRepeatType(int value)
    {
        this.value = value;
    }

    /**
     * Matches only exact values, so a combined mask such as 0x30 (Monday and Tuesday), or 0, finds
     * no constant and falls back to Once.
     */
    public static ATRepeatType getRepeatType(int repeatType){

        for (ATRepeatType type:ATRepeatType.values()
                ) {
            if(type.getValue()==repeatType){
                return  type;
            }
        }
        return ATRepeatType.Once;
    }


    public static List<ATWeekDay>toWeekDays(int repeatValue){

        List<ATWeekDay> weekDays = new ArrayList<>();
        // EveryDay, WorkingDay and Weekend are handed whole to ATWeekDay.toWeekDay. Any other
        // value, EveryWeek included, is decoded bit by bit below.
        if(EveryDay.getValue()==repeatValue){
            weekDays = ATWeekDay.toWeekDay(0xFF);
        }else if(WorkingDay.getValue()==repeatValue){
            weekDays = ATWeekDay.toWeekDay(0x1F);
        }else if(Weekend.getValue()==repeatValue){
            weekDays = ATWeekDay.toWeekDay(0x60);
        }else{
            // Each set day bit adds one day in the order of these checks, so 0x210 yields Monday
            // then Saturday. A value with no day bits returns an empty list.
            if((repeatValue&Monday.getValue())==Monday.getValue()){
                weekDays.add(ATWeekDay.Monday);
            }
            if((repeatValue&Thursday.getValue())==Thursday.getValue()){
                weekDays.add(ATWeekDay.Thursday);
            }
            if((repeatValue&Wednesday.getValue())==Wednesday.getValue()){
                weekDays.add(ATWeekDay.Wednesday);
            }
            if((repeatValue&Tuesday.getValue())==Tuesday.getValue()){
                weekDays.add(ATWeekDay.Tuesday);
            }
            if((repeatValue&Friday.getValue())==Friday.getValue()){
                weekDays.add(ATWeekDay.Friday);
            }

            if((repeatValue&Saturday.getValue())==Saturday.getValue()){
                weekDays.add(ATWeekDay.Saturday);
            }

            if((repeatValue&Sunday.getValue())==Sunday.getValue()){
                weekDays.add(ATWeekDay.Sunday);
            }
        }
        return weekDays;
    }

}
