/*
 * Handles an admin console login. It takes the tenant name and email from the URL path and a
 * Base64-encoded password from the form field "pass", verifies them with SecureUserVerifier, and
 * on success returns the user's record from Users.getUser. Every outcome, including any exception,
 * is answered with HTTP 200 and a MSG_LOGIN JSONResponse whose status tells the client the result.
 */
package com.renbelio.adminconsole;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public class UserLoginResource extends ServerResource {

	@Post
	public Representation accept(Representation entity) {

		LoggerI log =  Log4jImp.getInstance();
        log.debug("", new Object[0]);
    	log.debug("  - ADMIN LOGIN -  ", new Object[0]);
		log.debug("", new Object[0]);

		String lvTenantName = "";
		String lvEmail = "";
		
		try {
            lvTenantName = URLDecoder.decode((String) this.getRequest().getAttributes()
					.get("tenantName"), "UTF-8");
            lvEmail = URLDecoder.decode((String) this.getRequest().getAttributes()
					.get("email"), "UTF-8");

            Form lvPostForm = new Form(entity);
    		String password = "";
            if (lvPostForm != null) {
    		    for (Parameter parameter : lvPostForm) {
    		        if (parameter.getName().compareToIgnoreCase("pass") == 0) {
    			       // The value is URL-decoded once more, which turns '+' into a space. Spaces
    			       // are then put back as '+', a Base64 character, so "ab c" becomes "ab+c"
    			       // again.
    			       password = URLDecoder.decode(lvPostForm.getFirstValue("pass",true), "UTF-8");
    			       password = password.replace(" ", "+");
    		        }
    		    }
            }
            
            // the password arrives Base64-encoded
            java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
		    // Without a "pass" field the password stays "", which decodes to an empty array and so
		    // an empty string. Invalid Base64 throws IllegalArgumentException, which the catch
		    // below answers with status -1.
		    byte[] decodedByte = decoder.decode(password);
		    // The bytes are turned into text with the platform's default charset.
		    String decodedString = new String(decodedByte);
		            
            password = decodedString;
            
		    // verify; only result 4 grants access
		    int loginResult = SecureUserVerifier.verifyVCCUser(lvTenantName, lvEmail, password);
            // verifyVCCUser runs before this test, so it is called even for an empty password, and
            // an empty password is refused even if the result is 4.
            if((password == null) || (password.isEmpty()) || (loginResult != 4)){
		    
		        log.debug("", new Object[0]);
		        log.debug("Invalid User Credentials", new Object[0]);
		
		        JSONResponse lvResponse = new JSONResponse();
		        getResponse().setStatus(Status.SUCCESS_OK);
		        lvResponse.setMsgType(JSONResponse.MSG_LOGIN);
		        // A verifier result of 0 is reported as status 2, and any other failure as -1.
		        if(loginResult == 0)
		            lvResponse.setStatus(2);
		        else
		            lvResponse.setStatus(-1);
		        
		        Representation rep = new JsonRepresentation(lvResponse.toJSON());
		        getResponse().setEntity(rep);
		        return rep;
            }
            else {

            	log.debug("", new Object[0]);
		        log.debug("TENANT Login:  HandlePOST update a tenant [%s] [%s]", new Object[]{lvTenantName, lvEmail});
		    
		        JSONResponse lvResponse = new JSONResponse();
		        lvResponse.setMsgType(JSONResponse.MSG_LOGIN);

		        JSONArray lvArrayOfUsers = Users.getUser(lvTenantName, lvEmail);

		        // Credentials were accepted, but a null lookup is still reported as
		        // ERROR_LOADING_USER.
		        if (lvArrayOfUsers == null) {
			       lvResponse.setStatus(JSONResponse.ERROR_LOADING_USER);
		        } else {
			       lvResponse.setStatus(JSONResponse.RESULT_SUCCESS);
			       lvResponse.setmJSArray(lvArrayOfUsers);
		        }
		        getResponse().setStatus(Status.SUCCESS_OK);
		        Representation rep = new JsonRepresentation(lvResponse.toJSON());
		        getResponse().setEntity(rep);
		        return rep;
		    
            }
            
		} 
		catch (Exception e) {
			
			// Any exception, such as a missing path attribute or bad Base64, ends here with status
			// -1.
			log.exception(e, "EXCEPTION", new Object[0]);
			
			log.debug("Invalid User Credentials", new Object[0]);

	        JSONResponse lvResponse = new JSONResponse();
	        getResponse().setStatus(Status.SUCCESS_OK);
	        lvResponse.setMsgType(JSONResponse.MSG_LOGIN);
	        lvResponse.setStatus(-1);

	        Representation rep = new JsonRepresentation(lvResponse.toJSON());
	        getResponse().setEntity(rep);
	        return rep;
		
		}


	}

}
