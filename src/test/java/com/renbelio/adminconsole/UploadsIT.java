/*
 * Posts one file at a time as multipart form data to four upload endpoints: a profile's rules
 * file, a profile avatar, a user avatar and a tenant avatar. Each test then checks the HTTP status
 * and JSON answer, the row that stores the file's name or URL, and the bytes written on disk. For
 * avatars, assertAvatarFile turns the stored URL into a disk path, so the stored URL and the
 * written file must agree. Images come from png(), and the refused uploads check that the row is
 * left unchanged.
 */
package com.renbelio.adminconsole;

import static com.renbelio.adminconsole.ProfilesIT.createProfile;
import static com.renbelio.adminconsole.TenantsIT.BASE;
import static com.renbelio.adminconsole.TenantsIT.SYSADMIN;
import static com.renbelio.adminconsole.TenantsIT.createTenant;
import static com.renbelio.adminconsole.TenantsIT.ok;
import static com.renbelio.adminconsole.TenantsIT.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin console's uploads over HTTP: a profile's rules file, the profile, user and tenant avatars. Each
 * file lands under web.xml's ftp.path (/tmp/scimdata), its name or URL in the row.
 */
class UploadsIT {

	private static final String FTP_PATH = "/tmp/scimdata";
	private static final String URL_PATH = "http://localhost:8080/SCIMDATA";

	/** POSTs one file as the multipart field fileToUpload, as the upload forms do. */
	private static HttpResponse<String> upload(String path, String fileName, byte[] content) throws Exception {
		// The boundary must not occur inside the content; a nanoTime suffix makes a clash with the
		// small test payloads unlikely.
		String boundary = "it" + System.nanoTime();
		// Part header naming the field fileToUpload and the client file name; the blank line (CRLF
		// CRLF) ends the headers, and the raw content follows.
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		// The CRLF ends the content, and the trailing "--" after the boundary marks the last part.
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The server needs the boundary from the Content-Type header to split the body; the
		// request runs as the system admin.
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Authorization", SYSADMIN)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(head, content, tail))).build();
		// The body is read as a string even for 204 answers, where it is empty; callers pass it
		// only as an assertion message.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A 2x2 black RGB image encoded as PNG; tests compare these exact bytes with the stored file,
	 * so the server must store the upload unchanged.
	 */
	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The avatar's URL names its file in the folder: the file holds the image sent. */
	private static void assertAvatarFile(String url, String folder, String prefix, byte[] image) throws Exception {
		// The URL must start with the folder and the kind prefix and end in .png; the URL itself
		// is the failure message.
		assertTrue(url.startsWith(URL_PATH + folder + prefix) && url.endsWith(".png"), url);
		// Dropping URL_PATH leaves the path under the storage root, e.g. /tenants/1/avatar_….png,
		// which is appended to FTP_PATH.
		assertArrayEquals(image, Files.readAllBytes(Path.of(FTP_PATH + url.substring(URL_PATH.length()))));
	}

	@Test
	void uploadsRulesFileAndRefusesOtherFiles() throws Exception {
		// A nanoTime suffix keeps the profile name new on every run against the same database.
		long id = createProfile("testdomain", 1, "rules" + System.nanoTime(), new JSONObject()).getLong("id");
		String rule = "rule \"greet\"\nwhen\nthen\nend\n";
		HttpResponse<String> response = upload("/tenants/1/profiles/" + id + "/rulesfile", "greet.drl", rule.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, response.statusCode(), response.body());
		JSONObject answer = new JSONObject(response.body());
		assertEquals(1, answer.getInt("Status"), response.body());
		assertEquals("greet.drl", answer.getJSONArray("array").getJSONObject(0).getString("rulesFile"));
		// The stored name is a path under FTP_PATH: /tenants/1/rules_<profile id>_…_<uploaded
		// name>.
		String fileName = (String) row("SELECT rulesFileName FROM profiles WHERE id = ?", id).get(0);
		assertTrue(fileName.startsWith("/tenants/1/rules_" + id + "_") && fileName.endsWith("_greet.drl"), fileName);
		// The file holds the rule text exactly as sent.
		assertEquals(rule, Files.readString(Path.of(FTP_PATH + fileName)));

		// not a .drl file: refused, the stored name stays
		HttpResponse<String> refused = upload("/tenants/1/profiles/" + id + "/rulesfile", "greet.txt", rule.getBytes(StandardCharsets.UTF_8));
		// A name not ending in .drl gets 400 with the profile-update error status.
		assertEquals(400, refused.statusCode());
		assertEquals(JSONResponse.ERROR_UPDATING_PROFILE, new JSONObject(refused.body()).getInt("Status"));
		// The column still holds the first upload's path.
		assertEquals(List.of(fileName), row("SELECT rulesFileName FROM profiles WHERE id = ?", id));
	}

	@Test
	void uploadsProfileAvatarAndRefusesNonImages() throws Exception {
		long id = createProfile("testdomain", 1, "avatar" + System.nanoTime(), new JSONObject()).getLong("id");
		byte[] image = png();
		HttpResponse<String> response = upload("/tenants/1/profiles/" + id + "/profileavatar", "face.png", image);
		assertEquals(200, response.statusCode(), response.body());
		JSONObject profile = new JSONObject(response.body()).getJSONArray("array").getJSONObject(0);
		List<Object> avatar = row("SELECT avatarUrl, avatarName FROM profiles WHERE id = ?", id);
		// The row's URL must match the avatarURL in the answer, and avatarName keeps the uploaded
		// file name.
		assertEquals(List.of(profile.getString("avatarURL"), "face.png"), avatar);
		assertAvatarFile((String) avatar.get(0), "/tenants/1/", "pavatar_", image);

		// a file that is no image is refused, the avatar stays
		HttpResponse<String> refused = upload("/tenants/1/profiles/" + id + "/profileavatar", "face.txt", "no image".getBytes(StandardCharsets.UTF_8));
		assertEquals(400, refused.statusCode());
		// Refusal is decided on content or name, and the answer carries this message.
		assertEquals("Bad format for avatar", new JSONObject(refused.body()).getString("errorMsg"));
		// Both avatar columns are unchanged after the refusal.
		assertEquals(avatar, row("SELECT avatarUrl, avatarName FROM profiles WHERE id = ?", id));
	}

	@Test
	void uploadsUserAvatar() throws Exception {
		// Remainder modulo 10^9 keeps the id to at most nine digits, e.g. nanoTime 123456789012345
		// gives 789012345, and unique per run.
		String five9id = Long.toString(System.nanoTime() % 1_000_000_000L);
		long id = ok("POST", "/tenants/testdomain/users_five9", "five9id", five9id, "email", "avatar" + five9id + "@testdomain.example",
				"role", "1", "five9partitionId", "1", "five9domainId", "1").getJSONArray("array").getJSONObject(0).getLong("id");
		byte[] image = png();
		HttpResponse<String> response = upload("/tenants/1/useravatar/" + id, "me.png", image);
		// User avatar uploads answer 204 with no body, so only the row and the file are checked.
		assertEquals(204, response.statusCode(), response.body());
		List<Object> avatar = row("SELECT URLimage, localFileName FROM users WHERE id = ?", id);
		assertEquals("me.png", avatar.get(1));
		assertAvatarFile((String) avatar.get(0), "/tenants/1/", "avatar_", image);
	}

	@Test
	void uploadsTenantAvatar() throws Exception {
		// createTenant returns the tenant's name; its numeric id is looked up for the upload path.
		Object id = row("SELECT id FROM tenants WHERE name = ?", createTenant("avatar")).get(0);
		byte[] image = png();
		HttpResponse<String> response = upload("/tenants/" + id + "/tenantavatar", "logo.png", image);
		assertEquals(204, response.statusCode(), response.body());
		List<Object> avatar = row("SELECT iconURL, localFileName FROM tenants WHERE id = ?", id);
		assertEquals("logo.png", avatar.get(1));
		// The tenant avatar goes into that tenant's own folder, not tenant 1's.
		assertAvatarFile((String) avatar.get(0), "/tenants/" + id + "/", "tavatar_", image);
	}
}
