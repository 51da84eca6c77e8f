/*
 * Signs URLs as CloudFront signed URLs with a custom policy, using a DER private key read from a
 * raw resource and a key pair ID taken from Config. The single instance is created when the class
 * loads, and the constructor also registers BouncyCastle as a security provider for the process.
 * signUrl returns null if the key could not be loaded or signing throws, so callers must handle a
 * null URL.
 */
package com.torrorio.android.torrorio.data;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.security.Security;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jets3t.service.CloudFrontService;
import org.jets3t.service.utils.ServiceUtils;

public class HMURLSigner {

	static private HMURLSigner instance = new HMURLSigner();

	private byte[] derPrivateKey;
	private String keyPairId;

	// --------------------------------
	
	static public HMURLSigner getInstance() {
		return instance;
	}

	/**
	 * Private constructor.
	 */
	private HMURLSigner() {
		Security.addProvider(new BouncyCastleProvider());
		this.keyPairId = Config.getInstance().getAwsSignedUrlCertificateId();

		try {
            // DER file
			this.derPrivateKey = ServiceUtils.readInputStreamToBytes(Application.getInstance().getResources().openRawResource(R.raw.aws_cloudfront_key));

		} catch (Exception e) {
			// On failure derPrivateKey stays null, and every later signUrl call returns null
			// without trying to sign.
			HMDebugLog.e(this, "Open Raw File Error: " + e);
		}
	}

	public String signUrl(String urlString) {
        String signedUrl = null;

        if (derPrivateKey != null) {
    		try {
                // The policy expires 1,000,000 ms (about 16.7 minutes) after this call; the two
                // null arguments leave out the optional extra policy conditions.
                String policy = CloudFrontService.buildPolicyForSignedUrl(urlString, new Date(new Date().getTime() + 1000000), null, null);
    			signedUrl = CloudFrontService.signUrl(urlString, keyPairId, derPrivateKey, policy);

    		} catch (Exception e) {
    			HMDebugLog.e(this, "URL Signing Error: " + e);
    		}
        }

		return signedUrl;
	}

}
