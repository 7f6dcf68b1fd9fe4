package com.renbelio.adminconsole;

import com.renbelio.adminconsole.upload.UploadProcessor;
import com.renbelio.adminconsole.upload.UploadProcessorErrorCode;
import com.renbelio.adminconsole.upload.UploadProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base resource which handles avatar upload
 */
public abstract class AvatarResource extends ServerResource {
  /**
   * Base Restlet resource for avatar upload; subclasses supply tenant, file naming and the DB
   * record to update.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AvatarResource.class);

  /**
   * Only these extensions are accepted by the upload processor; the set is unmodifiable.
   */
  private static final Collection<String> SUPPORTED_FILE_EXTENSIONS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList("jpeg", "jpg", "png", "gif")));

  /**
   * Parse request and prepare required attributes for handling or uploading
   *
   * @param attributes raw attributes from Restlet
   * @return true if attributes successfully prepared
   * @throws UnsupportedEncodingException if decoding of any mandatory attribute fails
   */
  protected abstract boolean parseRequestAttributes(Map<String, Object> attributes) throws UnsupportedEncodingException;

  /**
   * @return id of tenant that is associated with avatar
   */
  protected abstract String getTenantId();

  /**
   * Generate name file that will be saved on disk
   *
   * @param uploadTime time of upload in seconds
   * @param extension  extension of uploaded file
   * @return name of file that will be stored on disk
   */
  protected abstract String buildFileName(long uploadTime, String extension);

  /**
   * Get avatar of resource from DB if any
   *
   * @return avatar path
   */
  protected abstract String getAvatarFileFromDB();

  /**
   * Update DB record with the new link to uploaded avatar
   *
   * @param avatarUrl  new path to avatar
   * @param uploadedId id which identifies uploaded file
   * @return true if avatar successfully updated in DB
   */
  protected abstract boolean updateAvatarInDB(String avatarUrl, String uploadedId);

  /**
   * Get type of upload message, this type will be used in prepared response
   *
   * @return type of message
   */
  protected abstract int getMsgType();

  /**
   * Get error code for failed upload, this code will be used in prepared response
   *
   * @return error code for common failure
   */
  protected abstract int getErrorCode();

  /**
   * Upload time is passed in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
   */
  private String generateFileName(String originalFileName) {
    long epochSeconds = System.currentTimeMillis() / 1000;
    return buildFileName(epochSeconds, FilenameUtils.getExtension(originalFileName));
  }

  /**
   * Generate random string that can be used as suffix of generated avatar file name
   *
   * @return string obtained from UUID where dash symbol is replaced with underscore symbols
   */
  protected String getRandomFileSuffix() {
    return UUID.randomUUID().toString().replace('-', '_');
  }

  /**
   * Construct JSON result for successfully uploaded avatar, the JSON result will be
   * included in result
   *
   * @return JSON result or null if no result object needs to be sent in response
   */
  protected JSONObject getResult() {
    return null;
  }

  @Get("html")
  public String browse() {
    var sb = new StringBuilder("<html><body>");
    sb.append("<form method=\"post\" ");
    sb.append("action=\"");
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
    var resp = new JSONResponse();
    resp.setMsgType(getMsgType());
    resp.setStatus(getErrorCode());
    resp.setErrorMsg(text);
    getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    var rep = new JsonRepresentation(resp.toJSON());
    getResponse().setEntity(rep);
  }

  protected void responseSuccess() {
    JSONResponse resp = new JSONResponse();
    resp.setMsgType(getMsgType());
    resp.setStatus(1);
    getResponse().setStatus(Status.SUCCESS_OK);
    JSONObject result = getResult();
    if (result != null) {
      JSONArray resultArray = new JSONArray();
      resultArray.put(result);
      resp.setmJSArray(resultArray);
      getResponse().setEntity(new JsonRepresentation(resp.toJSON()));
    }
  }

  @Post
  public void accept(Representation entity) {
    String errorMessage = UploadProcessorErrorCode.FILE_UPLOAD_FAILED.getMessage();
    UploadProcessor uploader = null;
    try {
      if (parseRequest(entity)) {
        File tmpDir = getDirectoryToUpload();
        // The last argument caps the upload at 1L << 20 = 1048576 bytes (1 MiB).
        uploader = new UploadProcessor(tmpDir, SUPPORTED_FILE_EXTENSIONS, getRequest(), this::generateFileName, 1L << 20);

        uploader.process();
        File file = uploader.getTargetFile();
        String filename = file.getName();
        // Encoding variables makes the stored file name URL-encoded when it is placed after the
        // tenant folder path.
        Template template = new Template(getURLPath() + "{file}");
        template.setEncodingVariables(true);
        final String newAvatarUrl = template.format(Collections.singletonMap("file", filename));
        // The old avatar path is read before the DB update so that file can still be found and
        // deleted afterwards.
        final String originalAvatarUrl = getAvatarFileFromDB();
        if (updateAvatarInDB(newAvatarUrl, filename)) {
          responseSuccess();
          // The old file is removed only after the DB points at the new one and the success
          // response is set.
          deleteExistingAvatar(tmpDir, originalAvatarUrl);
          LOGGER.debug("Avatar [{}] successfully uploaded", filename);
          return;

        }
      }
    } catch (UploadProcessorException ex) {
      errorMessage = ex.getMessage();
    } catch (Exception e) {
      LOGGER.error("Unexpected error", e);
    }
    // Any failure after the processor was created removes the files it wrote, so no orphaned
    // upload stays on disk.
    if (uploader != null) {
      uploader.deleteFiles();
    }
    responseError(errorMessage);
  }

  private void deleteExistingAvatar(File path, String existingAvatar) throws IOException {
    //delete existing file
    try {
      if (StringUtils.isNotBlank(existingAvatar)) {
        // The old path is built through the checked helper against the upload directory rather
        // than used directly.
        String oldFile = FileUtilities.buildAndCheckFilePath(path, existingAvatar);
        File fileToDelete = new File(oldFile);
        if (fileToDelete.exists()) {
          fileToDelete.delete();
        }
      }
    } catch (Exception ex) {
      LOGGER.error("EXCEPTION Deleting original avatar file", ex);
    }
  }

  /**
   * Accepts only requests whose attributes parse and whose body is multipart/form-data; otherwise
   * it writes the error response itself and returns false.
   */
  private boolean parseRequest(Representation entity) {
    try {
      if (parseRequestAttributes(getRequest().getAttributes())
          && entity != null
          && MediaType.MULTIPART_FORM_DATA.equals(entity.getMediaType(), true)) {
        return true;
      }
    } catch (UnsupportedEncodingException ignored) {
    }
    responseError(entity == null ? "No Entity Sent" : "Invalid Parameters");
    return false;
  }

  /**
   * Tenant folder is shared by the disk directory and the public URL, keeping both paths in step.
   */
  protected String getResourceFolder() {
    return "/tenants/" + getTenantId() + "/";
  }

  private File getDirectoryToUpload() throws IOException {
    return new File(Configuration.getInstance().getFtpPath() + getResourceFolder()).getCanonicalFile();
  }

  private String getURLPath() {
    return Configuration.getInstance().getSystemUrl() + "/SCIMDATA" + getResourceFolder();
  }
}
