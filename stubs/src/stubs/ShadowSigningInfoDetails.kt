/*
 * A gap of the host, not of the app: Robolectric's SigningInfo shadow answers only signers that a
 * test sets, so an APK's signers read by Android's own parser came back empty. This one answers
 * from the real SigningInfo when none were set.
 */
package stubs

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(SigningInfo::class, minSdk = 28)
class ShadowSigningInfoDetails : ShadowSigningInfo() {
    @RealObject private lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: reflector(Real::class.java, real).getApkContentsSigners()

    @ForType(SigningInfo::class)
    interface Real { @Direct fun getApkContentsSigners(): Array<Signature>? }
}
