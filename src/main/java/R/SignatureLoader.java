/*
 * Supplies the signing certificates of an installed package by querying PackageManager with the
 * GET_SIGNATURES flag. An unknown package name surfaces as NameNotFoundException. The kind value
 * passes unchanged to the parent.
 */
package R;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import json.JsonValueParser;

/**
 * Loads the signing certificates from a PackageManager for a given package
 */
public final class SignatureLoader extends JsonValueParser {
  @Override
  public final Signature[] getSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    return packageInfo.signatures;
  }

  public SignatureLoader(int kind) {
    super(kind);
  }
}
