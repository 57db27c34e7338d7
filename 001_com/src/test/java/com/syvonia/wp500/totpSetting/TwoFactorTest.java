/*
 * Tests two-factor login for the factory user wp500. The first test enables TOTP, recovers the
 * secret by decoding the QR image, and checks authenticator codes computed here; it then sends a
 * mail OTP through a local SMTP server and checks the code read from the captured mail. The second
 * test checks each refusal message. Both kinds of code come from the same HMAC-SHA1 routine on the
 * user's secret, with 30-second steps for the authenticator and 300-second steps for mail. cleanUp
 * removes the web user and the SMTP settings after every test.
 */
package com.syvonia.wp500.totpSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.syvonia.wp500.UserTestSupport;
import com.syvonia.wp500.linx_command.LinuxCommad;
import com.syvonia.wp500.query_sort.ConfigQueries;
import com.syvonia.wp500.services.Service;
import com.syvonia.wp500.smtpSettings.SmptSetting2fa;
import com.syvonia.wp500.sql_lite_db.Db_opertions;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TwoFactorTest {

	/**
	 * JUnit creates a new instance for each test method, so every test gets its own address, and
	 * mail from earlier runs cannot match awaitMail.
	 */
	private final String email = "otp" + System.nanoTime() + "@wp500.test";

	/** RFC 6238 code of the current time step, taken away from a step change. */
	private static String code(String secret, long step) throws Exception {
		// Waiting first keeps the code from being computed just before a step change, where the
		// device could already be on the next step.
		awayFromStepChange(step);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
		// The counter is whole seconds divided by the step, packed as 8 big-endian bytes; for
		// example, at 90 s with a 30-second step the counter is 3.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / step).array());
		// The low 4 bits of the last byte give an offset from 0 to 15; with SHA-1's 20-byte
		// output, o + 3 is at most 18, so the read stays inside the array.
		int o = h[h.length - 1] & 0xf;
		// Reads four bytes from the offset, big-endian, and masks the top bit so the value is a
		// non-negative 31-bit number.
		int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
		// Keeps the last six decimal digits, padded with zeros; for example, 1234567 gives
		// "234567" and 42 gives "000042".
		return String.format("%06d", bin % 1000000);
	}

	private static void awayFromStepChange(long step) throws InterruptedException {
		// This is the position inside the current step in milliseconds. In the last 3 s of a step
		// it sleeps until 100 ms past the boundary; for example, with step 30 and inStep 28500, it
		// sleeps 30000 − 28500 + 100 = 1600 ms.
		long inStep = System.currentTimeMillis() % (step * 1000);
		if (inStep > step * 1000 - 3000) {
			Thread.sleep(step * 1000 - inStep + 100);
		}
	}

	private static String otherCode(String code) {
		// Adds one modulo a million, so the result always differs from the input and stays six
		// digits; "999999" becomes "000000".
		return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
	}

	private static JSONObject enableTotp() {
		return Db_opertions.getInstance().updateTotpDetails(
				new JSONObject().put("username", "wp500").put("totp_authenticator", "enable"), "tester");
	}

	@AfterEach
	void cleanUp() {
		UserTestSupport.removeWebUser("wp500");
		// Deletes the stored SMTP settings, so the next test starts without them, as the "not
		// found" check in refusedCodes needs.
		ConfigQueries.getInstance().sortQueryUingProtocol(UserTestSupport.smtpSettings("delete_query", ""), "tester", "admin");
	}

	@Test
	void userScansTotpQrCodeAndLogsInWithTotpOrMailOtp() throws Exception {
		UserTestSupport.addFactoryUser("Wp500#Init12", email);
		assertEquals("success", enableTotp().getString("status"));
		assertEquals("enable", Db_opertions.getInstance().getTotpDetails(new JSONObject().put("username", "wp500"), "tester")
				.getString("totp_authenticator"));
		assertTrue(Db_opertions.getInstance().getUsersWithTOTPEnabled().getJSONArray("data").toString().contains("\"wp500\""));
		JSONObject login = LinuxCommad.getInstance().doLogin(new JSONObject().put("username", "wp500").put("password", "Wp500#Init12"));
		assertEquals("enable", login.getString("totp_authenticator"));
		// With TOTP enabled, the password alone does not give a token.
		assertEquals("fail", login.getString("token_status"));

		JSONObject qr = QRCodeGenerator.getInstance().qrCodeGenerator(new JSONObject().put("username", "wp500"), "wp500");
		String secret = qr.getString("user_secret_key");
		byte[] png = Base64.getDecoder().decode(qr.getString("qr_image"));
		// Decodes the PNG with ZXing to get back the otpauth URL, which must carry the same secret
		// as the reply.
		String url = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
		assertEquals("otpauth://totp/wp500:WP500@device.example?secret=" + secret + "&issuer=wp500", url);

		TOTPAuthenticator totp = TOTPAuthenticator.getInstance();
		// Each call gets its own freshly computed code; only the check call issues a token, and it
		// must match the one stored for the user in Service.USER_WISE_TOKEN.
		assertEquals("OTP is valid.", totp.testTotpAuthenticator(new JSONObject().put("otp", code(secret, 30)), "wp500")
				.getString("msg"));
		JSONObject checked = totp.checkTotpAuthenticator(new JSONObject().put("user", "wp500").put("otp", code(secret, 30)));
		assertEquals("success", checked.getString("status"));
		assertEquals(checked.getString("token"), Service.USER_WISE_TOKEN.get("wp500"));

		UserTestSupport.useLocalSmtpServer("alerts@wp500.test");
		// Mail codes use 300-second steps, so sending happens away from a five-minute boundary;
		// otherwise the mailed code could belong to a step that has already passed.
		awayFromStepChange(300);
		JSONObject sent = SmptSetting2fa.getInstance().sendOTPEmail(new JSONObject().put("user", "wp500").put("to_email_id", email));
		assertEquals("OTP successfully sent on email.", sent.getString("msg"));
		Matcher otp = Pattern.compile("OTP: (\\d{6})").matcher(UserTestSupport.awaitMail("X-RcptTo: " + email));
		assertTrue(otp.find());
		JSONObject mailChecked = SmptSetting2fa.getInstance()
				.checkEmailOtp(new JSONObject().put("username", "wp500").put("email_otp", otp.group(1)));
		assertEquals("Email OTP is valid.", mailChecked.getString("msg"));
		assertEquals(mailChecked.getString("token"), Service.USER_WISE_TOKEN.get("wp500"));
		// a code sent late in the previous five minutes is still accepted
		String earlier = SmptSetting2fa.generateOTP(secret, 300, 6, Instant.now().getEpochSecond() - 300);
		assertEquals("Email OTP is valid.", SmptSetting2fa.getInstance()
				.checkEmailOtp(new JSONObject().put("username", "wp500").put("email_otp", earlier)).getString("msg"));
	}

	@Test
	void refusedCodes() throws Exception {
		UserTestSupport.addFactoryUser("Wp500#Init12", email);
		QRCodeGenerator qrCodes = QRCodeGenerator.getInstance();
		// Before TOTP is enabled, QR generation is refused with this message.
		assertEquals("TOTP authenticator is disable for user : wp500",
				qrCodes.qrCodeGenerator(new JSONObject().put("username", "wp500"), "wp500").getString("message"));
		assertEquals("error", Db_opertions.getInstance().updateTotpDetails(
				new JSONObject().put("username", "nouser500").put("totp_authenticator", "enable"), "tester").getString("status"));

		enableTotp();
		String secret = qrCodes.qrCodeGenerator(new JSONObject().put("username", "wp500"), "wp500").getString("user_secret_key");
		// A secret with an extra character appended is refused as an invalid key.
		assertEquals("Invalid user key", qrCodes.updateQrCode(new JSONObject().put("username", "wp500")
				.put("totp_key", secret + "X"), "wp500").getString("message"));
		TOTPAuthenticator totp = TOTPAuthenticator.getInstance();
		// The wrong code differs from the current one by exactly one, so both the test call and
		// the check call must refuse it, and no token is given.
		String wrong = otherCode(code(secret, 30));
		assertEquals("Test OTP is invalid.", totp.testTotpAuthenticator(new JSONObject().put("otp", wrong), "wp500").getString("msg"));
		JSONObject refused = totp.checkTotpAuthenticator(new JSONObject().put("user", "wp500").put("otp", wrong));
		assertEquals("OTP is invalid.", refused.getString("msg"));
		assertFalse(refused.has("token"));

		SmptSetting2fa mailOtp = SmptSetting2fa.getInstance();
		JSONObject send = new JSONObject().put("user", "wp500").put("to_email_id", email);
		// This test has not configured SMTP, so sending fails first for missing settings; then,
		// with an address that is not the registered one, it fails for the mismatch.
		assertEquals("SMTP setting data not found.", mailOtp.sendOTPEmail(send).getString("msg"));
		send.put("to_email_id", "someone@wp500.test");
		assertEquals("Email address does not match the registered email.", mailOtp.sendOTPEmail(send).getString("msg"));
		// The current mail-step code plus one must be refused.
		assertEquals("Email OTP is invalid.", mailOtp.checkEmailOtp(new JSONObject().put("username", "wp500")
				.put("email_otp", otherCode(code(secret, 300)))).getString("msg"));
	}
}
