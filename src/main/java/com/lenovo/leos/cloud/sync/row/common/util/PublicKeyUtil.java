/*
 * Reads the signing certificate out of an APK or other signed zip and returns its public key as a
 * decimal string, either the RSA modulus or the DSA Y value. META-INF entries ending in .RSA or
 * .DSA are read whole into memory and parsed as X.509 certificates. The first certificate of the
 * first block that parses decides the result. Null means the file could not be opened as a zip, no
 * such entry parsed, or the key is neither RSA nor DSA.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PublicKeyUtil {
    private PublicKeyUtil() {
    }

    public static String getPublickKey(String path) {
        return getPublickKey(new File(path));
    }

    public static String getPublickKey(File file) {
        InputStream in = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration en = zipFile.entries();
            while (en.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) en.nextElement();
                String name = zipEntry.getName();
                if (name.startsWith("META-INF")) {
                    // The startsWith check guarantees at least eight characters, so taking the
                    // last four stays in range; "META-INF/CERT.RSA" gives ".RSA", matched
                    // regardless of case.
                    name = name.substring(name.length() - 4);
                    if (name.equalsIgnoreCase(".RSA") || name.equalsIgnoreCase(".DSA")) {
                        try {
                            in = zipFile.getInputStream(zipEntry);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            StreamUtil.fromTo(in, out);
                            ByteArrayInputStream is = new ByteArrayInputStream(out.toByteArray());
                            BufferedInputStream bf = new BufferedInputStream(is);
                            CertificateFactory certFact = CertificateFactory.getInstance("X.509");
                            // Only the first certificate is used; an empty collection falls
                            // through to the next entry.
                            Iterator c = certFact.generateCertificates(bf).iterator();
                            if (c.hasNext()) {
                                Certificate cert = (Certificate) c.next();
                                PublicKey key = cert.getPublicKey();
                                String publickKey = null;
                                if (key instanceof RSAPublicKey) {
                                    RSAPublicKey rkey = (RSAPublicKey) key;
                                    publickKey = rkey.getModulus().toString();
                                }

                                // A key matches at most one of the two types; any other key type
                                // leaves null and ends the whole scan with null.
                                if (key instanceof DSAPublicKey) {
                                    DSAPublicKey dkey = (DSAPublicKey) key;
                                    publickKey = dkey.getY().toString();
                                }
                                // 返回第一个签名证书的公钥
                                return publickKey;
                            }
                        } catch (Exception e) {
                            // A read or parse failure only skips this entry, and the scan goes on.
                            e.printStackTrace();
                        } finally {
                            // The entry stream is closed for each entry, including after the
                            // return above.
                            StreamUtil.close(in);
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The zip is closed on every path, including an early return with a key.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }
}
