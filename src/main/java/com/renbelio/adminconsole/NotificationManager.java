package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.syratec.db.ODBCAccessFactory;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a tenant's notifications (table tenant_notifications) in step with the list the admin
 * console sends.
 */
public final class NotificationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationManager.class);

    private NotificationManager() {
    }

    /**
     * Replaces the tenant's notifications with the given ones in one transaction; null leaves
     * them as they are, an empty array removes them all.
     */
    public static void insertDeleteNotifications(TenantNotification[] notifications, long tenantId) {
        if (notifications == null) {
            return;
        }
        ODBCAccess odbcAccess = null;
        boolean status = false;
        try {
            odbcAccess = ODBCAccessFactory.createSccMain();
            odbcAccess.setAutoCommit(false);
            // The delete counts as success even when it removes no rows (>= 0), so a tenant with
            // no stored notifications can still be given new ones.
            status = odbcAccess.InsertUpdate("DELETE FROM tenant_notifications WHERE tenantId = ?", tenantId) >= 0;
            for (TenantNotification notification : notifications) {
                // Each insert must affect at least one row; once status is false, the && skips the
                // remaining inserts because the transaction will be rolled back anyway.
                status = status && odbcAccess.InsertUpdate("INSERT INTO tenant_notifications (tenantId, event, email) VALUES (?, ?, ?)",
                        tenantId, notification.getEvent(), notification.getEmail()) > 0;
            }
        } catch (SQLException e) {
            LOGGER.error("EXCEPTION: insertDeleteNotifications tenant [{}]", tenantId, e);
            status = false;
        } finally {
            if (odbcAccess != null) {
                // Commit is tried only when every step succeeded, and a failed commit rolls back
                // too. Auto-commit is restored before close in every case.
                if (!status || !odbcAccess.commit()) {
                    odbcAccess.rollback();
                }
                odbcAccess.setAutoCommit(true);
                odbcAccess.close();
            }
        }
    }
}
