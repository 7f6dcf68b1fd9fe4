/*
 * Serves the single global SMS opt-out settings row, the one with tenant 0 and profile 0, through
 * a process-wide singleton. The row is loaded lazily on the first getChatSmsOptOutOptions call. A
 * Guava supplier keeps it for the configured number of seconds, and after that the next call
 * reloads it. Load failures reach callers as a null return rather than an exception.
 */
package com.syratec.foundation.util;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.foundation.env.Environment;
import com.syratec.foundation.model.ChatSmsOptoutOptions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.re.common.ODBCAccess;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalChatSmsOptOutOptionsCache {

    // 15 minutes
    private static final int DEFAULT_EXPIRATION_INTERVAL = 900;
    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalChatSmsOptOutOptionsCache.class);
    private static final GlobalChatSmsOptOutOptionsCache INSTANCE = new GlobalChatSmsOptOutOptionsCache();

    private final Supplier<ChatSmsOptoutOptions> smsOptOutOptions;

    private static final String OPTOUT_KEYWORD = "sms_optout_keyword";
    private static final String OPTOUT_INSTRUCTION = "sms_optout_instruction";
    private static final String OPTOUT_FREQUENCY = "sms_optout_instruction_frequency";

    private GlobalChatSmsOptOutOptionsCache() {
        // The supplier is built in the constructor, so the interval is read only once, when
        // INSTANCE is initialised; later property changes have no effect.
        this.smsOptOutOptions = Suppliers.memoizeWithExpiration(this::loadData,
                getCacheExpirationInterval(), TimeUnit.SECONDS);
    }

    private static int getCacheExpirationInterval() {
        // The property value is parsed as seconds, with 900 passed as the fallback; a non-numeric
        // value makes parseInt throw while the class is being initialised.
        return Integer.parseInt(Environment.getInstance().getProperty(
                "com.syratec.scc.legacy.GlobalChatSmsOptOutOptionsCache.expirationInterval", DEFAULT_EXPIRATION_INTERVAL));
    }

    private ChatSmsOptoutOptions loadData() {
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createSccMain()) {
            return odbcAccess.Query("SELECT "
                            + OPTOUT_INSTRUCTION + ", "
                            + OPTOUT_KEYWORD + ", "
                            + OPTOUT_FREQUENCY
                            + " FROM chatsmsoptoutoptions WHERE tenant_id = 0 AND profile_id = 0", rs -> {
                // Columns are read by name, so their order in the SELECT list does not matter.
                ChatSmsOptoutOptions smsOptoutOptions = new ChatSmsOptoutOptions();
                smsOptoutOptions.setOptOutKeyword(rs.getString(OPTOUT_KEYWORD));
                smsOptoutOptions.setOptOutInstruction(rs.getString(OPTOUT_INSTRUCTION));
                smsOptoutOptions.setOptOutFrequency(rs.getInt(OPTOUT_FREQUENCY));
                return smsOptoutOptions;
            });
        } catch (SQLException e) {
            // Wrapping the SQLException in an unchecked exception lets it pass through
            // Supplier.get, which declares no checked exceptions.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static GlobalChatSmsOptOutOptionsCache getInstance() {
        return INSTANCE;
    }

    public ChatSmsOptoutOptions getChatSmsOptOutOptions() {
        try {
            return smsOptOutOptions.get();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

}
