/*
 * Checks the service's host key check. The first RSA key seen for a host and port is accepted, and
 * accepted again when repeated. A different key later for the same host and port is refused.
 */
package renz.javacodez.vpn.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.trilead.ssh2.signature.RSASHA1Verify;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSHTunnelServiceTest {

	@Test
	public void aHostKeyOtherThanTheFirstOneSeenIsRefused() throws Exception {
		SSHTunnelService service = Robolectric.buildService(SSHTunnelService.class).create().get();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Two independently generated pairs give different encoded keys. 1024 bits keeps
		// generation quick.
		generator.initialize(1024);
		byte[] first = RSASHA1Verify.get().encodePublicKey(generator.generateKeyPair().getPublic());
		byte[] other = RSASHA1Verify.get().encodePublicKey(generator.generateKeyPair().getPublic());

		assertTrue(service.verifyServerHostKey("ssh.example", 22, "ssh-rsa", first));
		assertTrue(service.verifyServerHostKey("ssh.example", 22, "ssh-rsa", first));
		assertFalse(service.verifyServerHostKey("ssh.example", 22, "ssh-rsa", other));
	}
}
