/*
 * Accepts a node's login only after four checks pass, in order. The certificate must be within its
 * validity dates, and its public key must verify the signature over the user id's UTF-8 bytes. The
 * user id must equal the one given to setUserId, and the user id and password must match those
 * ProbeUtils reads from the password file under am.home. Any failed check throws, so a normal
 * return means the login is accepted.
 */
package com.welnomex.probe.nodeauth;

import com.welnomex.probe.ProbeUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

/**
 * Checks a node's login: its certificate, its signature over the user id,
 * the user id and the password stored for it in the node's password file.
 */
public class ServerLoginHelper {

    /** The password file, under am.home, that ProbeUtils.generatePasswordFile writes. */
    public static final String PASSWORD_FILE = "etc/nodeauth.pwd";

    private static String userId_;
    private static ServerLoginHelper instance_;

    private ServerLoginHelper() {
    }

    public static void setUserId(String uid) {
        userId_ = uid;
    }

    public static synchronized ServerLoginHelper getInstance() {
        if (instance_ == null)
            instance_ = new ServerLoginHelper();
        return instance_;
    }

    public void login(X509Certificate cert, byte[] signature, String uid, String pswd, String ipadd)
            throws GeneralSecurityException {
        cert.checkValidity();

        // The certificate's own signature algorithm is used, so the node must sign its user id
        // with that same algorithm.
        Signature sig = Signature.getInstance(cert.getSigAlgName());
        sig.initVerify(cert.getPublicKey());
        sig.update(uid.getBytes(StandardCharsets.UTF_8));
        if (!sig.verify(signature))
            throw new SignatureException("signature of " + uid + " from " + ipadd + " does not verify");

        // If setUserId was never called, userId_ is null and every login fails here.
        if (!uid.equals(userId_))
            throw new GeneralSecurityException(uid + " is not the node's user");

        String file = System.getProperty("am.home") + "/" + PASSWORD_FILE;
        String permit = System.getProperty("welnomex.permit");
        String storedPswd = ProbeUtils.getPswd(permit, file);
        if (!uid.equals(ProbeUtils.getUserId(permit, file)) || storedPswd == null || !storedPswd.equals(pswd))
            throw new GeneralSecurityException("wrong password for " + uid);
    }
}
