/*
 * Loads three settings from the vcc_config table into a snapshot and shares it through a memoizing
 * supplier that reloads only after five minutes have passed. The mapper table drives both the SQL
 * IN list and the dispatch from row to setter, so a key added there is both queried and stored.
 * get returns the cached snapshot, and each reload builds a new instance and fills it row by row
 * through the private setters.
 */
package com.syratec.phoenix.config;

import com.syratec.db.ODBCAccessFactory;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class PhoenixConfiguration {
    private static final Supplier<PhoenixConfiguration> configurationSupplier = Suppliers
            .memoizeWithExpiration(PhoenixConfiguration::reloadPhoenixConfiguration, 5L, TimeUnit.MINUTES);
    /**
     * Each entry returns a setter bound to the given instance, so one static table can fill
     * whichever new instance a reload creates.
     */
    private static final Map<String, Function<PhoenixConfiguration, Consumer<String>>> configurationValueMappers =
            new ImmutableMap.Builder<String, Function<PhoenixConfiguration, Consumer<String>>>()
                    .put("com.syratec.auth.phoenix.issuer", config -> config::setIssuer)
                    .put("com.syratec.auth.phoenix.webFingerUrl", config -> config::setWebFingerUrl)
                    .put("com.syratec.scc.phoenix.clientId", config -> config::setClientId)
                    .build();
    /**
     * Must stay declared after configurationValueMappers, because static initializers run in text
     * order. Each key is wrapped in single quotes, giving "... in
     * ('com.syratec.auth.phoenix.issuer','com.syratec.auth.phoenix.webFingerUrl','com.syratec.scc.phoenix.clientId')".
     */
    private static String propertiesQuery = "select property_name as name, property_value as value from vcc_config where property_name in ("
            + configurationValueMappers.keySet().stream()
            .map(s -> StringUtils.wrap(s, '\''))
            .collect(Collectors.joining(","))
            + ")";
    @Getter
    private String issuer;
    @Getter
    private String clientId;
    @Getter
    private String webFingerUrl;

    private static PhoenixConfiguration reloadPhoenixConfiguration() {
        var configuration = new PhoenixConfiguration();
        // The controller is closed by try-with-resources. An SQLException becomes
        // IllegalStateException, which the supplier passes to get's caller without caching a
        // value.
        try (var controller = ODBCAccessFactory.createVccMain()) {
            controller.QueryAndProcess(propertiesQuery, rs -> {
                var name = rs.getString("name");
                var value = rs.getString("value");
                var valueMapper = configurationValueMappers.get(name);
                if (valueMapper != null) {
                    // Settings with no row stay null; if a name appears twice, the later row
                    // overwrites the earlier one.
                    valueMapper.apply(configuration).accept(value);
                } else {
                    // Rows whose name has no mapper are logged and skipped rather than failing the
                    // reload.
                    log.error("No mapper for property {}", name);
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return configuration;
    }

    public static PhoenixConfiguration get() {
        return configurationSupplier.get();
    }

    private PhoenixConfiguration() {
    }

    private void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private void setWebFingerUrl(String webFingerUrl) {
        this.webFingerUrl = webFingerUrl;
    }
}
