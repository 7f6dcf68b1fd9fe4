package com.renbelio.adminconsole;

import com.syratec.db.ODBCAccessFactory;
import com.syratec.db.exception.DatabaseConnectionUnavailableException;
import com.syratec.foundation.login.HashUtils;
import com.re.common.ODBCAccess;

import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The Five9Users class keeps the authorized users in memory, by tenant name and user name.
 * The map object from this class uses 1 level nested ConcurrentHashMap to be 
 * thread-safe.
 * 
 */
public final class Five9Users 
{
    private static final Logger LOGGER = LoggerFactory.getLogger( Five9Users.class ); 
    /**
     * Seconds a cached login stays valid, counted from the user's token time.
     */
    private static final long EXPIRATION_TIME = 60;

    private static Five9Users INSTANCE = new Five9Users();

    //Map by tenant name of maps by user name to Five9User
    private final Map<String, Map<String, Five9User>> usersMap = new ConcurrentHashMap<>();

    /**
     * Volatile so every thread sees the catalog name once it is set; concurrent first calls may
     * each query it, and the same name is written each time.
     */
    private volatile String cachedMainDbName;

    private String custDBUsername;
    private String custDBPassword;
    
    private Five9Users() 
    {       
    }
    
    public static Five9Users getInstance() 
    {
        return INSTANCE;
    }

    public static Five9Users createInstance()
    {
        return INSTANCE;
    }

    public String getCustDBUsername()
    {
        return custDBUsername;
    }

    public void setCustDBUsername(String custDBUsername)
    {
        this.custDBUsername = custDBUsername;
    }

    public String getCustDBPassword()
    {
        return custDBPassword;
    }

    public void setCustDBPassword(String custDBPassword)
    {
        this.custDBPassword = custDBPassword;
    }

    String getMainDbName() throws Exception
    {
        if (cachedMainDbName == null)
        {
            try (ODBCAccess odbcAccess = ODBCAccessFactory.createVccMain()) 
            {
                cachedMainDbName = odbcAccess.getCatalog();
            }
        }

        return cachedMainDbName;
    }
    public void addUser(final String tenantName, final String username, final String token)
    {
        try
        {
            if (tenantName == null || username == null || token == null)
                return;

            // computeIfAbsent makes one inner map per tenant even when threads race; a later add
            // for the same user replaces the earlier entry and its token.
            final Map<String, Five9User> tenantUsersMap = 
                    usersMap.computeIfAbsent(tenantName, t -> new ConcurrentHashMap<String, Five9User>());

            final Five9User lvUser = new Five9User(tenantName, username, token);
            tenantUsersMap.put(username, lvUser);
        }
        catch (Exception e)
        {
            LOGGER.error("EXCEPTION adding user", e);
        }
    }
    
    /**
     * Identify if the requesting user is already authorized in memory.
     * Verifies in the nested ConcurrentHashMap the expiration time of the user
     * (Five9User object).
     *
     * If the Five9User is found and not expired, then the token is verified.  
     * If the Five9User is not found or is expired, then the user is not authorized.
     *
     *
     * @param tenantName
     * @param username
     * @param token
     * 
     * @return true if the user is authorized with the given token.
     */
    public boolean authorizeUser(final String tenantName, final String username, final String token)
    {
        try
        {
            if ( tenantName == null || username == null || token == null)
                return false;

            LOGGER.debug("Five9Users::Verify if user is already authorized tenantName[{}] username[{}]",tenantName, username);

            Five9User lvFive9User = null;
            final Map<String, Five9User> tenantUsersMap = usersMap.get(tenantName);
            if (tenantUsersMap != null)
            {
                lvFive9User = tenantUsersMap.get(username);
            }
            
            if ( lvFive9User == null )
            {
                return false;
            }

            //Token validation
            long lvNow = System.currentTimeMillis() / 1000L;
            long lvDiff = lvNow - EXPIRATION_TIME;

            if ( lvDiff > lvFive9User.getTokenTime() ) 
                {
                LOGGER.debug(" Token Expired");   
                tenantUsersMap.remove(username);
                return false;
            }

            return lvFive9User.authorize(token);
        }
        catch (Exception e)
        {
            LOGGER.error("EXCEPTION:: Five9Users::authorizeUser",e);
            return false;
        }       
    }

    /**
     * 
     * @param domainId
     * @param userName
     * @param password
     * @return 0, user has no admin role 
     *         4, user is valid 
     *         5, user is migrated and can't be validated against the VCC DB 
     *         -1, invalid input, user not found, wrong password, internal server error,  password not set  
     */
    public int authorizeVCCUser(final Long domainId, final String userName, final String password)
    {
        try
        {
            // Null input and domain ids of zero or below return -1 without touching the database.
            if ( (domainId == null) || domainId <= 0 || userName == null || password == null )
                return -1;

            return verifyVCCUserOnMainDB(userName, password, domainId);
        }
        catch (Exception e)
        {
            LOGGER.error("EXCEPTION:: Five9Users::authorizeVCCUser",e);
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }       
    }

    /**
     * 
     * @param user
     * @param password
     * @param domainId
     * @return 0, user has no admin role 
     *         4, user is valid 
     *         5, user is migrated and can't be validated against the VCC DB 
     *         -1, user not found, wrong password, internal server error,  password not set  
     * @throws DatabaseConnectionUnavailableException if the DB connection is unavailable
     */
    private int verifyVCCUserOnMainDB(String user, String password, final Long domainId) 
            throws DatabaseConnectionUnavailableException  
    {
        // The query joins the customer catalog with the main catalog, whose names are put into the
        // SQL text by replace; only the user name is a bound parameter.
        try (ODBCAccess odbcAccess = ODBCAccessFactory.createVccCustomer(domainId) )
        {
            String lvQuery = "select user_cust.name, user_cust.phoenix_migration_state, user_main.password, "
                    + "COALESCE(user_roles.role_fk, user_profile_roles.user_profile_fk) IS NOT NULL AS `admin` "
                    + "from __SCHEMA_NAME__.user_cust "
                    + "join __MAIN_SCHEMA_NAME__.user_main on user_cust.id=user_main.id   "
                    + "join __MAIN_SCHEMA_NAME__.role on role.name = 'DomainAdmin'   "
                    //user_roles applies to users without a user profile
                    + "left join __SCHEMA_NAME__.user_roles on (user_roles.user_fk=user_cust.id and user_roles.role_fk = role.id and user_cust.user_profile_fk is null)   "
                    + "left join __SCHEMA_NAME__.user_profile on user_profile.id=user_cust.user_profile_fk   "
                    + "left join __SCHEMA_NAME__.user_profile_roles on (user_profile_roles.user_profile_fk=user_cust.user_profile_fk and user_profile_roles.role_fk=role.id) "
                    + "where user_cust.name = ? AND (user_cust.flags&((1<<15)|1))=(1<<15) /* Is active */";

            lvQuery = lvQuery.replace("__SCHEMA_NAME__", odbcAccess.getCatalog()).replace("__MAIN_SCHEMA_NAME__", getMainDbName());
            odbcAccess.CreatePrepareStatement(lvQuery);
            
            odbcAccess.SetField(1,user);

            final ResultSet resultSet = odbcAccess.Select();
            
            String vccHashPass = "";
            // Only the first matching row is checked.
            if(resultSet.next())
            {
                // The migration state is checked before the password, so a migrated user gets 5
                // even when the password is wrong.
                if (0 != resultSet.getInt("phoenix_migration_state"))
                {
                    LOGGER.warn("user[{}] has been migrated to Phoenix and unable to use VCC credentials for authentication:  domainId[{}], result name[{}], admin[{}]", 
                         user, domainId, resultSet.getString("name"), resultSet.getInt("admin"));
                    return 5;
                }

                vccHashPass = resultSet.getString("password");

                if (vccHashPass == null || vccHashPass.isEmpty())
                {                
                    LOGGER.info("Failed to retrieve password for user[{}], domainId[{}], result name[{}], admin[{}]", 
                        user, domainId, resultSet.getString("name"), resultSet.getInt("admin"));
                    return -1;
                }
                    
                if ( HashUtils.verifyPassword(vccHashPass,password) )
                {
                    // A correct password gives 4 or 0 depending on admin; a wrong password falls
                    // through to -1.
                    if (resultSet.getInt("admin") > 0)
                    {                
                        LOGGER.debug("user[{}] is validated with admin role:  domainId[{}], result name[{}], admin[{}]", 
                            user, domainId, resultSet.getString("name"), resultSet.getInt("admin"));
                        return 4;
                    }
                    else
                    {
                        LOGGER.info("user[{}] does not have admin role:  domainId[{}], result name[{}], admin[{}]", 
                                user, domainId, resultSet.getString("name"), resultSet.getInt("admin") );
                        return 0;
                    }
                }
                else
                {
                    LOGGER.debug("vcc password verification failed");
                }
            }
        }
        catch (DatabaseConnectionUnavailableException e)
        {
            LOGGER.error("EXCEPTION select",e);
            throw e;
        }
        catch (Exception e)
        {
            LOGGER.error("EXCEPTION select",e);
        }
        return -1;
    }
}
