/*
 * Authenticates the user for a widget button press and, on success, broadcasts the pressed
 * button's id to BiometricResultReceiver. onCreate reads the button id, builds one prompt with two
 * configurations, a biometric-only one and one allowing the screen lock, then starts the biometric
 * path through handleAuth. If no biometrics are enrolled, the user is sent to enrollment settings
 * (API 30 and up) and the credential configuration runs afterwards through handleCredentialAuth.
 * Errors and unavailable authenticators reset that button's drawable to the idle lock, show a
 * toast and close the activity.
 */
package live.smart_one.resident

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import live.smart_one.resident.access_control.AccessControlWidget

class BiometricAuthActivity : AppCompatActivity() {
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var credentialPromptInfo: BiometricPrompt.PromptInfo
    /**
     * Taken from the "Button_ID" extra; drawable updates use buttonId - 1, so button 1 changes
     * drawable index 0, while the broadcast sends the id unchanged.
     */
    var buttonId: Int = 0

    // DEVICE_CREDENTIAL alone is supported from API 30; below it the screen lock is allowed beside
    // biometrics.
    private val credentialAuthenticators =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) DEVICE_CREDENTIAL else BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_layout)

        // Registration has to happen during onCreate, before the activity is started. The callback
        // ignores the result code, so credential authentication follows whether or not the user
        // enrolled anything.
        val requestLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleCredentialAuth()
        }

        buttonId = intent?.getIntExtra("Button_ID", 0) ?: 0

        // The main executor runs every callback on the UI thread, where the toasts and finish()
        // calls below are allowed.
        biometricPrompt = BiometricPrompt(
            this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)

                    // Any error other than missing biometrics, including a cancel or the negative
                    // button, ends the attempt.
                    when (errorCode) {
                        BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                            // The enrollment settings action exists only from API 30; below it the
                            // screen lock is asked for at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
                                    putExtra(
                                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                        BIOMETRIC_STRONG or DEVICE_CREDENTIAL
                                    )
                                }
                                requestLauncher.launch(enrollIntent)
                            } else {
                                handleCredentialAuth()
                            }
                        }
                        else -> {
                            // Returns the pressed button to its idle lock image before the
                            // activity closes.
                            AccessControlWidget().updateButtonDrawable(applicationContext, buttonId - 1, R.drawable.lock_idle)
                            Toast.makeText(
                                applicationContext,
                                getString(R.string.auth_error) + ":  " + errString,
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                        }
                    }
                }

                // Moving the task back and then finishing and removing it takes the activity off
                // screen and out of recents, leaving the user where the widget was pressed.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)

                    Toast.makeText(applicationContext, getString(R.string.auth_success), Toast.LENGTH_SHORT).show()
                    sendResultToWidget()
                    this@BiometricAuthActivity.moveTaskToBack(true)
                    this@BiometricAuthActivity.finishAndRemoveTask()
                }

                // A single rejected attempt; the prompt stays open for another try, so nothing is
                // finished here.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Authentication failed", Toast.LENGTH_SHORT).show()
                }
            })

        // A negative button is required when only biometrics are allowed; the builder throws
        // without it.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setNegativeButtonText(getString(R.string.cancel))
            .setConfirmationRequired(false)
            .build()

        // No negative button here, because the builder rejects one when DEVICE_CREDENTIAL is
        // allowed.
        credentialPromptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setAllowedAuthenticators(credentialAuthenticators)
            .setConfirmationRequired(false)
            .build()

        // Runs last, since it needs the prompt and both configurations built above.
        handleAuth()
    }

    private fun handleAuth() {
        val biometricManager = BiometricManager.from(this)
        // The check passes with only a screen lock set, but promptInfo is biometric-only. In that
        // case the prompt reports ERROR_NO_BIOMETRICS and the enrollment path (below API 30, the
        // screen lock) runs.
        when (biometricManager.canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)) {
            BiometricManager.BIOMETRIC_SUCCESS -> biometricPrompt.authenticate(promptInfo)
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                // Every unavailable status gets the same treatment: idle lock image, a toast
                // asking to enable authentication, and close.
                AccessControlWidget().updateButtonDrawable(applicationContext, buttonId - 1, R.drawable.lock_idle)
                Toast.makeText(applicationContext, getString(R.string.enable_auth), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun handleCredentialAuth() {
        val biometricManager = BiometricManager.from(this)
        // Checks the same authenticator set that credentialPromptInfo requests, so success here
        // means that prompt can be shown.
        when (biometricManager.canAuthenticate(credentialAuthenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> biometricPrompt.authenticate(credentialPromptInfo)
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                AccessControlWidget().updateButtonDrawable(applicationContext, buttonId - 1, R.drawable.lock_idle)
                Toast.makeText(applicationContext, getString(R.string.enable_auth), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * The intent names the receiver class explicitly and carries the unchanged button id, for
     * example 2 for the second button.
     */
    fun sendResultToWidget() {
        val intent = Intent(this, BiometricResultReceiver::class.java)
        intent.putExtra("Button_ID", buttonId)
        sendBroadcast(intent)
    }
}
