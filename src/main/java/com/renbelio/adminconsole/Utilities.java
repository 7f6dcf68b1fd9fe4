/*
 * Holds process-wide node settings in a lazily created singleton and offers static helpers for
 * password hashing, URL decoding, database access through ODBCAccess, Restlet header handling and
 * JSON conversion. The database helpers come in pairs: one overload takes an open ODBCAccess that
 * the caller owns, and the other opens a connection with connectToDatabase and disconnects it in
 * finally. Every query or update prepares the statement, binds parameters by position through
 * setField and then executes, so that order must hold. CORS headers are added to the raw header
 * series stored in the message attributes, and moveCORSHeaders can later move them onto the
 * response's CORS properties.
 */
package com.renbelio.adminconsole;

import com.syratec.db.vault.EncryptedAttribute;
import com.syratec.db.vault.ProfileAttribute;
import com.syratec.db.vault.TenantAttribute;
import com.syratec.db.vault.VaultValue;
import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.util.Series;

public class Utilities {
    /**
     * Shared logger used by getRequestAttributeValueWithFallback; the decode overloads fetch their
     * own instance instead.
     */
    static LoggerI log = Log4jImp.getInstance();

    /**
     * Attribute key under which Restlet keeps a message's raw header series; getMessageHeaders and
     * moveCORSHeaders both read this key.
     */
    private static final String HEADERS_KEY = "org.restlet.http.headers";

    // Path where files are saved
    private String FTP_PATH = "";

    /**
     * Read and written through getSYSTEM_URL and setSYSTEM_URL, not through a getter and setter
     * with its own name.
     */
    private String ACCESS_URL = "https://social.example";
    private String TOKEN_ACCESS_URL = "https://social.example";

    // Path for messaging files
    private String MESSAGING_PATH = "";

    // Number of VccDb connections that are pooled and kept open on node startup
    private int VCC_DB_POOLSIZE = 10;

    /**
     * A null or empty key makes isEncryptionKeyAvailable, and so isEncryptionEnabled, return
     * false.
     */
    private String masterKey = "";

    private String syncUser = "";
    private String syncPassword = "";

    //Flag to load exchange inbound messages with EWS receiver
    private boolean useEWSForExchangeInbound = false;

    //Flag outbounds for exchange processed with EWS sender
    //AND receivers will not process exchange messages
    private boolean useEWSForExchangeOutbound = false;

    //Flag to disable encryption of RightNow credentials passed to APIs
    private boolean rightNowCredentialsEncryptionDisabled = false;

    /**
     * Created on the first getInstance call; the settings live only in this one object, so setters
     * must be called on it for other code to see the values.
     */
    private static Utilities instance = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances and split the
     * settings between them.
     */
    public static synchronized Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }

        return instance;
    }

    public final String getSYSTEM_URL() {
        return this.ACCESS_URL;
    }

    public final void setSYSTEM_URL(String aCCESS_URL) {
        this.ACCESS_URL = aCCESS_URL;
    }

    public final String getTOKEN_ACCESS_URL() {
        return this.TOKEN_ACCESS_URL;
    }

    public final void setTOKEN_ACCESS_URL(String tOKEN_ACCESS_URL) {
        this.TOKEN_ACCESS_URL = tOKEN_ACCESS_URL;
    }

    public final String getFTP_PATH() {
        return this.FTP_PATH;
    }

    public final void setFTP_PATH(String fTP_PATH) {
        this.FTP_PATH = fTP_PATH;
    }

    public String getMESSAGING_PATH() {
        return this.MESSAGING_PATH;
    }

    public void setMESSAGING_PATH(java.lang.String mESSAGING_PATH) {
        this.MESSAGING_PATH = mESSAGING_PATH;
    }

    public int getVCC_DB_POOLSIZE() {
        return VCC_DB_POOLSIZE;
    }

    public void setVCC_DB_POOLSIZE(int VCC_DB_POOLSIZE) {
        this.VCC_DB_POOLSIZE = VCC_DB_POOLSIZE;
    }

    public String getMasterKey() {
        return this.masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }

    public String getSyncUser() {
        return syncUser;
    }

    public void setSyncUser(String syncUser) {
        this.syncUser = syncUser;
    }

    public String getSyncPassword() {
        return syncPassword;
    }

    public void setSyncPassword(String syncPassword) {
        this.syncPassword = syncPassword;
    }

    /**
     * Appends entry plus a line separator to filename, creating the file if it is absent; the
     * FileWriter append flag keeps earlier content. Exceptions from opening or writing are caught
     * here and not rethrown, and close in finally flushes the buffered text.
     */
    public static void saveInFile(String filename, String entry){
        PrintWriter out = null;
        try
        {
            out = new PrintWriter(new BufferedWriter(new FileWriter(filename, true)));
            out.println(entry);

        }catch (Exception e) {
        } finally {
          try {
            if(out != null)
                out.close();
          } catch (Exception e) {
          }
        }
  }

    /**
     * Encodes passwd with hashCharset, or with the platform default when hashCharset is null or
     * unsupported, digests the bytes with hashAlgorithm and returns the digest as Base64 text. An
     * unknown algorithm name makes MessageDigest.getInstance throw, and the method then returns
     * null; passwd must not be null.
     */
    public static String createPasswordHash(String hashAlgorithm,
                                             String hashCharset, String username, String passwd)
    {
    	byte[] passwordBytes;
    	try
    	{
    		if (hashCharset != null) {
    			passwordBytes = passwd.getBytes(hashCharset);
    		} else {
    			passwordBytes = passwd.getBytes();
    		}
        }
    	catch (java.io.UnsupportedEncodingException uee)
    	{
    		passwordBytes = passwd.getBytes();
    	}

        try {

            // Now use the hash algorithm to encode the passwd string into
            // a stream of bytes.
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance(hashAlgorithm);

            md.update(passwordBytes);


            org.apache.commons.codec.binary.Base64 bs64 = new org.apache.commons.codec.binary.Base64();



            // The digest length is fixed per algorithm, so the Base64 length is too; for example a
            // 32-byte digest gives 44 characters.
            return new String(bs64.encode(md.digest()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the key from the singleton; returns true only for a non-null, non-empty key.
     */
    public boolean isEncryptionKeyAvailable(){
        String masterKey = Utilities.getInstance().getMasterKey();
        return masterKey != null && !masterKey.isEmpty();
    }

    /**
     * Without a master key nothing is encrypted. With a key, the two RightNow password attributes
     * follow the disable flag and every other attribute is encrypted. value must not be null,
     * because its attribute is read.
     */
    public boolean isEncryptionEnabled(VaultValue value){
        if(!isEncryptionKeyAvailable())
            return false;

        EncryptedAttribute attribute = value.getAttribute();

        if(attribute == ProfileAttribute.PROFILE_RN_CHAT_PASSWORD || attribute == TenantAttribute.TENANT_RN_PASSWORD)
            return !rightNowCredentialsEncryptionDisabled;

        return true;
    }

    /**
     * URL-decodes pParam as UTF-8, turning '+' into a space and %XX sequences into characters; for
     * example "a%20b+c" becomes "a b c". Any exception leaves the input as the result, so
     * malformed escapes come back undecoded.
     */
    public static String decode(String pParam)
    {
        LoggerI log = Log4jImp.getInstance();
        String lvRes = pParam;

        log.debug("Utilities.decode [%s]", pParam);

        try
        {
            lvRes = URLDecoder.decode(pParam,"UTF-8");
            log.debug("Utilities.decoded param [%s]", lvRes);

        }catch(Exception e)
        {
            // On failure the undecoded value is returned
        }

        return lvRes;
    }

    /**
     * Works like decode(String) but uses the charset named by pFormat; an unknown charset name
     * also returns the input unchanged.
     */
    public static String decode(String pParam, String pFormat)
    {
        LoggerI log = Log4jImp.getInstance();
        String lvRes = pParam;

        log.debug("Utilities.decode [%s]", pParam);

        try
        {
            lvRes = URLDecoder.decode(pParam,pFormat);
            log.debug("Utilities.decoded param [%s]", lvRes);

        }catch(Exception e)
        {
            // On failure the undecoded value is returned
        }

        return lvRes;
    }

    /**
     * Turns the current row of a result set into one value. dbQueryForList calls it once per row
     * after advancing the cursor, so it must not call next itself.
     */
    @FunctionalInterface
    public static interface ResultSetMapper<T> {
        T map(ResultSet rs) throws Exception;
    }

    /**
     * Binds value to the 1-based parameter index by its runtime type: null binds SQL NULL, and
     * Double, Integer, Long and String each use the matching SetField overload. Any other type,
     * such as Boolean or a date, throws SQLException naming the index and class, so callers must
     * convert such values first.
     */
    private static void setField(ODBCAccess odbcAccess, int index, Object value) throws SQLException {
        if (value == null) {
            odbcAccess.SetNull(index, Types.NULL);
        } else if (value instanceof Double) {
            odbcAccess.SetField(index, (Double) value);
        } else if (value instanceof Integer) {
            odbcAccess.SetField(index, (int) (Integer) value);
        } else if (value instanceof Long) {
            odbcAccess.SetField(index, (Long) value);
        } else if (value instanceof String) {
            odbcAccess.SetField(index, (String) value);
        } else {
            throw new SQLException("Parameter #" + index + "(" + value + ") of a query has invalid type: " + value.getClass());
        }
    }

    /**
     * Runs last_insert_id() on this connection and keeps the last row read; it returns -1 only
     * when the query returns no row.
     */
    static long getLastInsertId(ODBCAccess odbcAccess) throws SQLException {
        long id = -1;
        ResultSet rs = odbcAccess.Select("select last_insert_id() as id");
        while (rs.next()) {
            id = rs.getLong("id");
        }
        return id;
    }

    /**
     * wasNull is checked straight after the read, so a SQL NULL always comes back as null whatever
     * type was requested.
     */
    public static <T> T getObjectOrNull(ResultSet resultSet, String columnName, Class<T> type) throws SQLException {
        T value = resultSet.getObject(columnName, type);
        if (resultSet.wasNull()) {
            value = null;
        }
        return value;
    }

    /**
     * Sets Double parameter of prepared statement to given value if not null, otherwise to NULL
     *
     * @param odbc      ODBC connection to use
     * @param index     index of parameter to be set
     * @param value     value to be set
     */

    public static void setObjectOrNull(ODBCAccess odbc, int index, Double value) {
        if (value != null) {
            odbc.SetField(index, value);
        } else {
            odbc.SetNull(index, Types.NULL);
        }
    }

    /**
     * Sets Integer parameter of prepared statement to given value if not null, otherwise to NULL
     *
     * @param odbc      ODBC connection to use
     * @param index     index of parameter to be set
     * @param value     value to be set
     */
    public static void setObjectOrNull(ODBCAccess odbc, int index, Integer value) {
        // intValue selects SetField's int overload; a null Integer binds SQL NULL instead of
        // failing on unboxing.
        if (value != null) {
            odbc.SetField(index, value.intValue());
        } else {
            odbc.SetNull(index, Types.NULL);
        }
    }

    /**
     * Sets Long parameter of prepared statement to given value if not null, otherwise to NULL
     *
     * @param odbc      ODBC connection to use
     * @param index     index of parameter to be set
     * @param value     value to be set
     */
    public static void setObjectOrNull(ODBCAccess odbc, int index, Long value) {
        if (value != null) {
            odbc.SetField(index, value);
        } else {
            odbc.SetNull(index, Types.NULL);
        }
    }

    /**
     * Opens a connection on the shared RESTAPI context. The caller owns the returned object and
     * must call Disconnect, as the connection-opening overloads below do in finally.
     */
    public static ODBCAccess connectToDatabase() throws Exception {
        ODBCAccess odbcAccess = new ODBCAccess();
        if (!odbcAccess.ConnectToContext(RESTAPI.mODBCContext)) {
            throw new SQLException("Database connection is not available");
        }
        return odbcAccess;
    }

    /**
     * Returns the mapped first row, or null when no row matches. Later rows are still read and
     * mapped, and a mapper that returns null for the first row looks the same as no rows.
     */
    public static <T> T dbQuery(ODBCAccess odbcAccess, String query, ResultSetMapper<T> resultSetMapper, Object... params) throws Exception {
        List<T> result = Utilities.dbQueryForList(odbcAccess, query, resultSetMapper, params);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Opens and closes its own connection; the result is built completely before Disconnect runs,
     * so no open result set escapes.
     */
    public static <T> T dbQuery(String query, ResultSetMapper<T> resultSetMapper, Object... params) throws Exception {
        ODBCAccess odbcAccess = Utilities.connectToDatabase();
        try {
            return dbQuery(odbcAccess, query, resultSetMapper, params);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Prepares query, binds params to positions 1..n in order, executes and maps every row. The
     * number of params must match the placeholders in query, and a null result set gives an empty
     * list rather than null.
     */
    public static <T> List<T> dbQueryForList(ODBCAccess odbcAccess, String query, ResultSetMapper<T> resultSetMapper, Object... params) throws Exception {
        odbcAccess.CreatePrepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            setField(odbcAccess, i + 1, params[i]);
        }
        List<T> result = new ArrayList<T>();
        ResultSet resultSet = odbcAccess.Select();
        if (resultSet != null) {
            while (resultSet.next()) {
                result.add(resultSetMapper.map(resultSet));
            }
        }
        return result;
    }

    public static <T> List<T> dbQueryForList(String query, ResultSetMapper<T> resultSetMapper, Object... params) throws Exception {
        ODBCAccess odbcAccess = Utilities.connectToDatabase();
        try {
            return dbQueryForList(odbcAccess, query, resultSetMapper, params);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    /**
     * Uses the same prepare-and-bind order as dbQueryForList and returns InsertUpdate's count,
     * which dbInsertAndGetLastId treats as failure when it is negative.
     */
    public static int dbUpdate(ODBCAccess odbcAccess, String query, Object... params) throws Exception {
        odbcAccess.CreatePrepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            setField(odbcAccess, i + 1, params[i]);
        }
        return odbcAccess.InsertUpdate();
    }

    /**
     * Runs a single statement on a fresh connection; use the ODBCAccess overload when several
     * statements must share a connection, as when reading the insert id.
     */
    public static int dbUpdate(String query, Object... params) throws Exception {
        ODBCAccess odbcAccess = Utilities.connectToDatabase();
        try {
            return dbUpdate(odbcAccess, query, params);
        } finally {
            odbcAccess.Disconnect();
        }
    }

    public boolean isUseEWSForExchangeInbound() {
        return useEWSForExchangeInbound;
    }

    public void setUseEWSForExchangeInbound(boolean useEWSForExchange) {
        this.useEWSForExchangeInbound = useEWSForExchange;
    }

    public boolean isUseEWSForExchangeOutbound() {
        return useEWSForExchangeOutbound;
    }

    public void setUseEWSForExchangeOutbound(boolean useEWSForExchangeOutbound) {
        this.useEWSForExchangeOutbound = useEWSForExchangeOutbound;
    }

    public void setRightNowCredentialsEncryptionDisabled(boolean rightNowCredentialsEncryptionDisabled) {
        this.rightNowCredentialsEncryptionDisabled = rightNowCredentialsEncryptionDisabled;
    }

    /**
     * Returns the header series stored in the message attributes, creating it when absent.
     * putIfAbsent keeps one series per message when two callers race: the loser drops its new
     * series and uses the stored one, so headers added through either caller land in the same
     * series.
     */
    public static Series<Header> getMessageHeaders(Message message) {
        ConcurrentMap<String, Object> attrs = message.getAttributes();
        Series<Header> headers = (Series<Header>) attrs.get(HEADERS_KEY);
        if (headers == null) {
            headers = new Series<>(Header.class);
            Series<Header> prev = (Series<Header>) attrs.putIfAbsent(HEADERS_KEY,
                                                                     headers);
            if (prev != null) {
                headers = prev;
            }
        }
        return headers;
    }

    /**
     * Moves the Access-Control-* entries of the raw header series onto the response's CORS properties:
     * Restlet 2.5 writes these standard headers only from the properties and refuses them in the series.
     */
    @SuppressWarnings("unchecked")
    public static void moveCORSHeaders(Response response) {
        // Nothing is moved when no header series was ever created for this response.
        Series<Header> headers = (Series<Header>) response.getAttributes().get(HEADERS_KEY);
        if (headers == null) {
            return;
        }
        for (Header header : headers) {
            String value = header.getValue();
            switch (header.getName()) {
                case "Access-Control-Allow-Origin":
                    response.setAccessControlAllowOrigin(value);
                    break;
                case "Access-Control-Allow-Credentials":
                    response.setAccessControlAllowCredentials(Boolean.valueOf(value));
                    break;
                case "Access-Control-Allow-Headers":
                    // List values are split on commas with any surrounding whitespace; for example
                    // "Content-Type , Authorization" gives the ordered set [Content-Type,
                    // Authorization], and a repeated name is kept once.
                    response.setAccessControlAllowHeaders(new LinkedHashSet<>(Arrays.asList(value.split("\\s*,\\s*"))));
                    break;
                case "Access-Control-Expose-Headers":
                    response.setAccessControlExposeHeaders(new LinkedHashSet<>(Arrays.asList(value.split("\\s*,\\s*"))));
                    break;
                case "Access-Control-Allow-Methods":
                    // Each name goes through Method.valueOf, so "GET,POST,OPTIONS" becomes those
                    // three methods in that order.
                    response.setAccessControlAllowMethods(Arrays.stream(value.split("\\s*,\\s*")).map(Method::valueOf)
                            .collect(Collectors.toCollection(LinkedHashSet::new)));
                    break;
                case "Access-Control-Max-Age":
                    // A non-numeric value throws NumberFormatException out of this method before
                    // any headers are removed.
                    response.setAccessControlMaxAge(Integer.parseInt(value.trim()));
                    break;
                default:
                    break;
            }
        }
        // Removal runs after the loop so the series is not changed while it is being iterated; it
        // drops every Access-Control-* entry, including names the switch does not handle.
        headers.removeIf(header -> header.getName().startsWith("Access-Control-"));
    }

    /**
     * Appends permissive defaults to the raw series, and calling it twice adds duplicates. If
     * moveCORSHeaders runs afterwards, the later entry of each name wins because each case
     * overwrites the property; these defaults give origin *, methods GET, POST and OPTIONS, and a
     * max age of 60.
     */
    public static void addDefaultCORSHeaders(Response response) {
        Series<Header> headers = getMessageHeaders(response);
        headers.add("Access-Control-Allow-Origin", "*");
        headers.add("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        headers.add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        headers.add("Access-Control-Allow-Credentials", "true");
        headers.add("Access-Control-Max-Age", "60");
    }

    /**
     * Null input gives null, not an empty array; the elements keep their iteration order.
     */
    public static JSONArray iterableToJSONArray(Iterable<? extends JSONSerializable> objects) throws JSONException {
        if (objects == null) {
            return null;
        }

        JSONArray result = new JSONArray();

        for (JSONSerializable object : objects) {
            result.put(object.toJSON());
        }

        return result;
    }

    /**
     * Fails fast with a message built from name; for example checkNotNull(x, "tenant") throws
     * "tenant is null".
     */
    public static void checkNotNull(Object o, String name) {
        if (o == null) {
            throw new NullPointerException(name + " is null");
        }
    }

    /**
     * Reads a route attribute and URL-decodes it as UTF-8; a missing attribute returns null
     * without decoding. Malformed escapes such as a lone '%' make URLDecoder throw
     * IllegalArgumentException, which is not caught here.
     */
    public static String getRequestAttributeValueWithFallback(Request request, String name) {
        final String value = (String) request.getAttributes().get(name);
        if (value == null)
            return value;
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.exception(e, e.getMessage());
            // fallback to undecoded value
            return value;
        }
    }

    /**
     * Delegates unchanged, so it behaves exactly like getRequestAttributeValueWithFallback.
     */
    public static String getRequestAttributeValueIgnoreEncodingException(Request request, String name) {
        return getRequestAttributeValueWithFallback(request, name);
    }

    /**
     * Null or empty text yields an empty object; any other text is parsed and throws JSONException
     * when it is not a JSON object.
     */
    public static JSONObject createJSONObject(String json) {
        return (json == null || json.isEmpty()) ? new JSONObject() : new JSONObject(json);
    }

    /**
     * Runs the insert and reads last_insert_id() on the same connection; null when the insert fails.
     */
    public static Long dbInsertAndGetLastId(ODBCAccess odbcAccess, String query, Object... params) throws Exception {
        if (dbUpdate(odbcAccess, query, params) < 0) {
            return null;
        }
        // The id is read through ODBCAccess on the connection that ran the insert, because
        // last_insert_id() is tracked per connection.
        return odbcAccess.getLastInsertId();
    }

    /**
     * The result has the same length as the array. An element that cannot be read as a number
     * makes getLong throw JSONException, and a null array throws NullPointerException.
     */
    public static Long[] convertToLongsArray(JSONArray array) {
        Long[] result = new Long[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getLong(i);
        }
        return result;
    }
}
