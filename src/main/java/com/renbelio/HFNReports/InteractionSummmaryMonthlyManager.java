/*
 * Prepares the empty monthly buckets of an interaction summary report: the constructor creates
 * twelve InteractionSummaryData entries labelled by month, appends each one to listOfData and keys
 * it by month number in mapOfData.
 */
package com.renbelio.HFNReports;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public class InteractionSummmaryMonthlyManager extends InteractionSummaryManager {

    public InteractionSummmaryMonthlyManager(int lastMonth) {
        
        LoggerI log = Log4jImp.getInstance();
        
        log.debug("InteractionSummmaryMonthlyManager::");

        int lvCurrentMonth = lastMonth;

        // Add the last 12 months, counting back from lastMonth
        for (int i = 1; i <= 12; i++) {
            String lvDisplayId = Utilities.getMonthdisplay(lvCurrentMonth - 1);
            InteractionSummaryData lvSummaryData = new InteractionSummaryData(lvDisplayId);
            listOfData.add(lvSummaryData);
            mapOfData.put(lvCurrentMonth, lvSummaryData);
            log.debug("InteractionSummmaryMonthlyManager::  adding month[%d]", lvCurrentMonth);

            lvCurrentMonth--;
            if (lvCurrentMonth < 1) {
                lvCurrentMonth = 12;
            }
        }

    }
}
