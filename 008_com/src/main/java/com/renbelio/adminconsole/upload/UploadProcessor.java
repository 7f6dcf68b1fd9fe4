/*
 * Handles one multipart file upload from a Restlet request. process() parses the request into
 * disk-backed items kept in the target directory and picks the part whose field name is
 * "fileToUpload". It renames that part through the supplied name generator, checks its size and
 * lowercase extension, and writes it into the target directory. JPEG files carrying EXIF data are
 * written with that metadata removed, and a plain copy is written if removal fails. The parsed
 * item and the written file are held as instance state, so getTargetFile and deleteFiles depend on
 * process having run first.
 */
package com.renbelio.adminconsole.upload;

import com.renbelio.adminconsole.FileUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.ImagingException;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.io.FilenameUtils;
import org.restlet.Request;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadProcessor.class);
    /**
     * Shared by every instance; DiskFileItemFactory registers its temporary files here so they are
     * removed once their items are garbage collected.
     */
    private static final FileCleaningTracker FILE_CLEANING_TRACKER = new FileCleaningTracker();

    private final File targetDirectory;
    private final Collection<String> supportedExtensions;
    private final Request request;
    private final UnaryOperator<String> nameGenerator;
    /**
     * A value of zero or below disables both the parser's per-file limit and checkFileSize.
     */
    private final long maxSize;

    /**
     * Stays null until parseRequest finds a matching part.
     */
    private FileItem fileItem;
    /**
     * Set in writeFile before any bytes are written, so it can name a partly written file after a
     * failure.
     */
    private File targetFile;

    public File getTargetFile() {
        return targetFile;
    }

    private boolean isFileToUpload(org.apache.commons.fileupload.FileItem fileItem) {
        return "fileToUpload".equals(fileItem.getFieldName());
    }

    /**
     * Parse the request.
     */
    private void parseRequest() throws FileUploadException {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Temporary part files are spooled into the target directory itself, which is why process
        // ensures that directory exists before parsing.
        factory.setRepository(targetDirectory);
        factory.setFileCleaningTracker(FILE_CLEANING_TRACKER);

        RestletFileUpload restletFileUpload = new RestletFileUpload(factory);
        if (maxSize > 0) {
            restletFileUpload.setFileSizeMax(maxSize);
        }
        // A part larger than maxSize makes the parser throw FileSizeLimitExceededException, which
        // process maps to TOO_LARGE.
        List<FileItem> items = restletFileUpload.parseRequest(request);
        if (items == null) {
            return;
        }

        // Only the first part with that field name is kept; if none matches, fileItem stays null
        // and process reports NO_FILE.
        fileItem = items.stream().filter(this::isFileToUpload).findFirst().orElse(null);
    }

    /**
     * Checks if uploaded file is supported.
     */
    private void checkExtension(String extension) throws UploadProcessorException {
        // process lowercases the extension before this check, so entries must be lowercase:
        // "photo.JPG" yields "jpg", which passes only if "jpg" is in the collection.
        if (!supportedExtensions.contains(extension)) {
            throw new UploadProcessorException(UploadProcessorErrorCode.UNSUPPORTED_EXTENSION);
        }
    }

    /**
     * Writes uploaded file to disk.
     */
    private void writeFile(String fileName) throws Exception {
        String filePath = FileUtilities.buildAndCheckFilePath(targetDirectory, fileName);
        targetFile = new File(filePath);
        LOGGER.trace("Saving upload to file [{}]", filePath);

        // This first stream is consumed by the metadata probe, so a second stream is opened below
        // to read the upload again from its start.
        try (InputStream inputStream = fileItem.getInputStream()) {
            if (hasEXIF(inputStream, fileName)) {
                try (InputStream in = fileItem.getInputStream()) {
                    removeJpegExifAndWriteToFile(in, targetFile);
                } catch (IOException | ImagingException e) {
                    // Overwrites whatever the failed rewrite left in the target file with an
                    // unchanged copy, so the upload is still saved, with its EXIF data.
                    fileItem.write(targetFile);
                    LOGGER.error("Failed to remove EXIF data from jpg file [{}]", filePath, e);
                }
            } else {
                fileItem.write(targetFile);
            }
        }

        LOGGER.info("File has been saved to [{}]", filePath);
    }

    /**
     * Returns true only when Imaging parses the data as JPEG metadata that has an EXIF directory;
     * a null stream, a non-JPEG format or a read error all give false, and the file is then
     * written unchanged.
     */
    private static boolean hasEXIF(InputStream inputStream, String fileName) {
        ImageMetadata metadata;
        try {
            if (inputStream == null) {
                return false;
            }

            metadata = Imaging.getMetadata(inputStream, fileName);
            if (!(metadata instanceof JpegImageMetadata)) {
                return false;
            }
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
            TiffImageMetadata exif = jpegMetadata.getExif();
            return exif != null;
        } catch (ImageReadException | IOException e) {
            LOGGER.error("Failed to detect EXIF info in file[{}]", fileName, e);
            return false;
        }
    }

    private static void removeJpegExifAndWriteToFile(InputStream inputStream, File file) throws IOException, ImagingException {
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStream os = new BufferedOutputStream(fos)) {

            ExifRewriter ec = new ExifRewriter();
            ec.removeExifMetadata(inputStream, os);
        }
    }

    /**
     * Rejects only sizes strictly above maxSize: with maxSize 1000, a 1000-byte item passes and a
     * 1001-byte item gives TOO_LARGE.
     */
    private void checkFileSize() throws UploadProcessorException {
        if (maxSize <= 0) {
            return;
        }
        if (fileItem.getSize() > maxSize) {
            throw new UploadProcessorException(UploadProcessorErrorCode.TOO_LARGE);
        }

    }

    public void process() throws UploadProcessorException {
        // Starts empty so the log lines in the catch blocks have a value when failure happens
        // before normalization.
        String normalizedFileName = "";
        try {
            FileUtilities.ensureDirectoryExists(targetDirectory);

            parseRequest();

            if (fileItem == null) {
                throw new UploadProcessorException(UploadProcessorErrorCode.NO_FILE);
            }

            // The generator receives the client-supplied part name; a null result is rejected
            // before the size and extension checks.
            String fileName = nameGenerator.apply(fileItem.getName());
            if (fileName == null) {
                throw new UploadProcessorException(UploadProcessorErrorCode.NULL_FILENAME);
            }
            checkFileSize();

            normalizedFileName = FileUtilities.normalizeFileName(fileName);
            // The extension is taken from the normalized name, and a name without a dot gives an
            // empty extension that must be in the supported set to pass.
            String extension = FilenameUtils.getExtension(normalizedFileName).toLowerCase(Locale.US);
            LOGGER.debug("Original file name [{}], normalized file name [{}], extension [{}]",
                    fileName, normalizedFileName, extension);

            checkExtension(extension);

            writeFile(normalizedFileName);
        } catch (UploadProcessorException e) {
            LOGGER.debug("Upload failed for file [{}], reason[{}]", normalizedFileName, e.getMessage());
            throw e;
        } catch (FileUploadBase.FileSizeLimitExceededException e) {
            LOGGER.debug("File size limit for file [{}]", normalizedFileName);
            throw new UploadProcessorException(UploadProcessorErrorCode.TOO_LARGE);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new UploadProcessorException(e);
        } finally {
            // The temporary item is deleted whether or not processing succeeded, while the written
            // target file is kept.
            try {
                if (fileItem != null) {
                    fileItem.delete();
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Removes both the temporary item and the written file; each step catches and logs its own
     * errors so the second still runs if the first fails.
     */
    public void deleteFiles() {
        try {
            fileItem.delete();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        try {
            if (targetFile != null) {
                // File.delete reports failure by returning false rather than throwing, hence the
                // explicit check.
                boolean deleted = targetFile.delete();
                if (!deleted) {
                    LOGGER.error("Failed to delete file [{}]", targetFile);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public UploadProcessor(
            File targetDirectory,
            Collection<String> supportedExtensions,
            Request request, UnaryOperator<String> nameGenerator,
            long maxSize
    ) {
        this.targetDirectory = targetDirectory;
        this.supportedExtensions = supportedExtensions;
        this.request = request;
        this.nameGenerator = nameGenerator;
        this.maxSize = maxSize;
    }
}
