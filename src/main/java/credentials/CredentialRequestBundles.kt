/*
 * Builds the Bundle for a credential-creation request. It starts from the request's credentialData
 * and nests the request's display info, with an icon chosen by request type, under a fixed key.
 */
package credentials

import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.R

/**
 * 帮助程序类，该类提供了一些便利方法，用于从公共提供的请求类中提取捆绑包数据。
 */
class CredentialRequestBundles {

    companion object {
        /**
         * 返回基本请求捆绑包。
         *
         * 请注意，此方法会根据请求的类型选择要展示给用户的图标。
         */
        fun buildRequestBundle(request: CreateCredentialRequest, context: Context): Bundle {
            // The method returns this same bundle object with the display info added, so callers
            // get the credentialData contents plus one nested entry.
            val bundle = request.credentialData
            // The display info is turned into its own Bundle first, so the icon can be added to it
            // before it is nested.
            val displayInfo = request.displayInfo.toBundle()
            // The icon follows the request type: CreatePasswordRequest gets the password icon,
            // CreatePublicKeyCredentialRequest the passkey icon,
            // and anything else the generic sign-in icon.
            displayInfo.putParcelable(
                "androidx.credentials.BUNDLE_KEY_CREDENTIAL_TYPE_ICON",
                Icon.createWithResource(
                    context,
                    when (request) {
                        is CreatePasswordRequest -> R.drawable.ic_password
                        is CreatePublicKeyCredentialRequest -> R.drawable.ic_passkey
                        else -> R.drawable.ic_other_sign_in
                    }
                )
            )
            bundle.putBundle("androidx.credentials.BUNDLE_KEY_REQUEST_DISPLAY_INFO", displayInfo)
            return bundle
        }
    }
}
