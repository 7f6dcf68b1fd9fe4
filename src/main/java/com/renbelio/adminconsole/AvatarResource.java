/*
 * Handles avatar image uploads: GET returns a bare HTML form, and POST takes its multipart
 * "fileToUpload" part, stores it under a timestamped name in a resource folder, checks that it
 * decodes as an image, and records its public URL in the database. Subclasses supply the
 * request-attribute parsing, the folder, the file naming, the SQL statements and the response
 * codes. accept drives the flow. parseRequest sets the fileToUpload field first. The previous URL
 * is read before the update, so the old file is removed only after the new URL is stored. Any
 * failure deletes the file just written and replies 400 with a JSON error.
 */
package com.renbelio.adminconsole;

import com.re.common.ODBCAccess;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

public abstract class AvatarResource extends ServerResource {		
	protected static LoggerI log = Log4jImp.getInstance();
	/**
	 * Set by parseRequest and read by accept, so parseRequest must run before this field is used.
	 */
	private FileItem fileToUpload;

	protected abstract boolean parseRequestAttributes(Map<String, Object> attributes) throws UnsupportedEncodingException;
	protected abstract String getResourceFolder();
	protected abstract String buildFileName(long timestamp, String extension);
	protected abstract void prepareGetAvatarStatement(ODBCAccess connection);
	protected abstract void prepareUpdateAvatarStatement(ODBCAccess connection, String urlImage, String localFileName, String currentURL);
	protected abstract int getMsgType();
	protected abstract int getErrorCode();
	/**
	 * With the default of null, responseSuccess sends 200 with no entity; an override returns an
	 * object that becomes the single element of the response array.
	 */
	protected JSONObject getResult() { return null; }


	@Get("html")
	public String browse() {
		StringBuilder sb = new StringBuilder("<html><body>");
		sb.append("<form method=\"post\" ");
		sb.append("action=\"");
		// The form posts back to this same resource URI, and its input name matches the field
		// findFileInRequest looks for.
		sb.append(getReference());
		sb.append("\" ");
		sb.append("enctype=\"multipart/form-data\">");
		sb.append("<input name=\"fileToUpload\" type=\"file\"/>");
		sb.append("<input type=\"submit\"/>");
		sb.append("</form>");
		sb.append("</body></html>");
		return sb.toString();
	}

	protected void responseError(String text) {
		JSONResponse resp = new JSONResponse();
		resp.setMsgType(getMsgType());
		resp.setStatus(getErrorCode());
		resp.setErrorMsg(text);
		// Always HTTP 400; the subclass error code and the message go in the JSON body instead.
		getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		Representation rep = new JsonRepresentation(resp.toJSON());
		getResponse().setEntity(rep);
	}

	protected void responseSuccess() {
		JSONResponse resp = new JSONResponse();
		resp.setMsgType(getMsgType());
		resp.setStatus(JSONResponse.RESULT_SUCCESS);
		getResponse().setStatus(Status.SUCCESS_OK);
    	JSONObject result = getResult();
    	// When no result is supplied, no entity is set here, so the client gets only the 200
    	// status.
    	if (result != null) {
	    	JSONArray lvArrayOfProfiles = new JSONArray();
	    	lvArrayOfProfiles.put(result);
	    	resp.setmJSArray(lvArrayOfProfiles);
			getResponse().setEntity(new JsonRepresentation(resp.toJSON()));    		
    	}
	}

	@Post
	public void accept(Representation entity) throws Exception {
		// Stays "No File Sent" for any failure that sets no more specific message, including a
		// failed database update or directory creation.
		String errorMsg = "No File Sent";
		boolean write = false;
		File newFile = null;
		try {
			if (parseRequest(entity)) {
				String directoryPath = getDirectoryToUpload();
				String requestFileName = fileToUpload.getName();
				log.debug("Uploading file: [%s]  size: [%d] path [%s]", requestFileName, fileToUpload.getSize(), directoryPath);

				// The limit is 1024 * 1024 = 1,048,576 bytes, and a file of exactly that size is
				// rejected too.
				if (fileToUpload.getSize() >= 1024 * 1024) {
					errorMsg = "Avatar file is too big";
					fileToUpload.delete();
					throw new IllegalArgumentException();
				}
				if (createDirectoryIfAbsent()) {
					String fileName = buildFileName(requestFileName);
					newFile = new File(directoryPath + fileName);
					fileToUpload.write(newFile);
					// Marks that a file now exists on disk, so the cleanup below deletes it on any
					// later failure.
					write = true;

					BufferedImage image = null; 
					try {
						// The file is written first and only then decoded; ImageIO returns null
						// for formats it has no reader for, and both that and a read exception
						// lead to the bad-format error.
						image = ImageIO.read(newFile);
					} catch (Exception e) {
						image = null;						
					}
					if (image == null) {
						errorMsg = "Bad format for avatar"; 
						throw new IllegalArgumentException();						
					}
					
					// Read before the update because afterwards the database would hold the new
					// URL; returns "" when there was none.
					String prevAvatarUrl = getAvatarUrlFromDB();					
					if (updateAvatarInDB(getURLPath() + fileName, requestFileName, prevAvatarUrl)) {
						responseSuccess();
						if (StringUtils.isNotBlank(prevAvatarUrl)) { 
							// The old file is deleted only after the new URL is stored, so a
							// failed update leaves the previous avatar in place.
							removeAvatarFile(directoryPath, prevAvatarUrl);
						}
						log.debug("Avatar [%s] successfully uploaded", requestFileName);
						return;						
					}
				}
			}
		}
		catch (Exception e) {
			log.exception(e, "EXCEPTION Upload avatar");
		}
		try {
			// write is true only after the upload was written, so newFile is non-null here.
			if (write && newFile.exists()) {
				newFile.delete();
			}
		}
		catch (Exception e) {
			log.warn("Can't remove avatar's file");			
		}
		responseError(errorMsg);
	}

	private boolean removeAvatarFile(String folder, String avatarUrl) {
		// Maps a stored URL back to a local file by its last path segment, e.g.
		// ".../SCIMDATA/avatars/1700000000.png" becomes folder + "1700000000.png"; index must be
		// above 0, so a URL with no slash, or only a leading one, deletes nothing.
		int index = avatarUrl.lastIndexOf("/");
		if (index > 0) {
			String prevPath = folder + avatarUrl.substring(index + 1);
			File prevFile = new File(prevPath);
			if (prevFile.exists()) {
				return prevFile.delete();
			}
		}
		return false;
	}

	private boolean parseRequest(Representation entity) {
		try {
			if (parseRequestAttributes(getRequest().getAttributes())) {
				// The media type is compared ignoring parameters, so a multipart body carrying a
				// boundary parameter still matches.
				if (entity != null && MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
					this.fileToUpload = findFileInRequest();
					return this.fileToUpload != null;
				}
			}
		} catch (UnsupportedEncodingException e) {
			// error will be send to client
		}
		// Reached when the attributes are rejected, the entity is missing or not multipart, or no
		// fileToUpload part was found.
		responseError(entity == null ? "No Entity Sent" : "Invalid Parameters");
		return false;
	}

	private String getDirectoryToUpload() {
		// Plain concatenation with no separator, so getResourceFolder must supply the separators
		// that let directoryPath + fileName form a valid path.
		return Utilities.getInstance().getFTP_PATH() + getResourceFolder();
	}

	private String getURLPath() {
		// Builds the public URL prefix stored in the database; it shares getResourceFolder with
		// the disk path, so a stored URL's last segment names the file on disk.
		return Utilities.getInstance().getSYSTEM_URL() + "/SCIMDATA" + getResourceFolder();
	}

	private FileItem findFileInRequest() {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		File dir = new File(getDirectoryToUpload()); 
		createDirectoryIfAbsent();
		// Parts too large for memory are spooled into the upload directory itself, which is why
		// that directory is created first.
		factory.setRepository(dir);
		FileCleaningTracker tracker = new FileCleaningTracker();
		factory.setFileCleaningTracker(tracker);
		RestletFileUpload upload = new RestletFileUpload(factory);
		try {
			// Request is parsed by the handler which generates a
			// list of FileItems
			List<FileItem> items = upload.parseRequest(getRequest());

			for (FileItem file : items) {
				if (file.getFieldName().equals("fileToUpload"))
					return file;
			}
		}
		catch (FileUploadException e) {
			log.exception(e, "findFileToUpload");
		}
		finally {
			// Lets the tracker's cleanup thread end once the temporary files it tracks are gone.
			tracker.exitWhenFinished();
		}
		return null;
	}

	private boolean createDirectoryIfAbsent() {
		String path = getDirectoryToUpload();
		if (!(new File(path)).exists()) {		
			log.debug("creating directory: " + path);
			// mkdir creates only the last directory level, so the parent path must already exist
			// or this returns false.
			boolean created = new File(path).mkdir();
			if (!created) {
				log.debug("failed to create");				
			}
			return created;
		}
		return true;
	}

	private String buildFileName(String fileName) {
		String extention = FilenameUtils.getExtension(fileName);
		log.debug("file Extension is: %s", extention);
		// The extension comes from the client's file name, e.g. "me.JPG" gives "JPG"; a name
		// without one gets "png".
		if (StringUtils.isEmpty(extention))
			extention = "png";

		// Seconds since the epoch, e.g. 1700000000123 ms gives 1700000000.
		Long timestamp = System.currentTimeMillis() / 1000;
		return buildFileName(timestamp, extention);
	}

	private boolean updateAvatarInDB(String urlImage, String localFileName, String currentURL) {
		try {
			ODBCAccess connection = new ODBCAccess();

			if (connection.ConnectToContext(RESTAPI.mODBCContext)) {
				try {
					// An empty previous URL is passed to the statement as null.
					prepareUpdateAvatarStatement(connection, urlImage, localFileName, currentURL.isEmpty() ? null : currentURL);
					// Any non-negative count from InsertUpdate counts as success, including zero
					// rows.
					return connection.InsertUpdate() >= 0;
				} catch (Exception e) {
					log.exception(e, "updateAvatarInDB");
				} finally {
					// Runs on every path once connected, so the connection is released even when
					// the statement throws.
					connection.Disconnect();
				}
			}

			return false;
		} catch (Exception e) {
			log.exception(e, "updateAvatarInDB");
			return false;
		}

	}

	private String getAvatarUrlFromDB() {
		try {
			ODBCAccess connection = new ODBCAccess();

			if (connection.ConnectToContext(RESTAPI.mODBCContext)) {
				try {
					prepareGetAvatarStatement(connection);	
					ResultSet r = connection.Select();
			        if (r.next()) {
						String url = r.getString(1);
			        	// Never returns null: a SQL NULL, no row, a failed connection and an
			        	// exception all give "", which lets updateAvatarInDB call isEmpty on the
			        	// value.
			        	return url == null ? "": url;					
		    		}
			    } catch (Exception e) {
			        log.exception(e, "getAvatarUrl");
			    }
			    finally {
				    connection.Disconnect();
				}    				
			}
			
			return "";
		} catch (Exception e) {
	        log.exception(e, "getAvatarUrl");
			return "";
		}		
	}
}
