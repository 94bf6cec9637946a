package com.downloader.video.ins.ui.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.helpers.SharedPrefHelper
import kotlinx.android.synthetic.main.activity_enter_passcode.*

/**
 * Passcode gate of the private folder. passCodeMode must be set before starting: 1 creates a
 * passcode (asked twice), 0 asks for the stored one, 3 changes it (stored one first, then the new
 * one twice). A right passcode opens PrivateFolderActivity.
 */
class EnterPasscodeActivity : AppCompatActivity() {
    private lateinit var sharedPrefHelper: SharedPrefHelper

    // 0 asks the stored passcode, 1 asks a new one, 2 asks the new one again
    private var step = 0
    private var newPasscode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_passcode)
        sharedPrefHelper = SharedPrefHelper(this)
        showStep(if (passCodeMode == 1) 1 else 0)
        btnPasscodeOk.setOnClickListener { checkPasscode(edtPasscode.text.toString()) }
    }

    private fun showStep(step: Int) {
        this.step = step
        edtPasscode.setText("")
        lblPasscodeTitle.setText(
            when (step) {
                0 -> R.string.enter_passcode
                1 -> R.string.enter_new_passcode
                else -> R.string.confirm_passcode
            }
        )
    }

    private fun checkPasscode(passcode: String) {
        when (step) {
            0 -> if (passcode != sharedPrefHelper.privateFolderPasscode) {
                showMessage(R.string.wrong_passcode)
                showStep(0)
            } else if (passCodeMode == 3) {
                showStep(1)
            } else {
                openPrivateFolder()
            }
            1 -> if (passcode.length != 4) {
                showMessage(R.string.passcode_four_digits)
            } else {
                newPasscode = passcode
                showStep(2)
            }
            else -> if (passcode != newPasscode) {
                showMessage(R.string.passcode_not_match)
                showStep(1)
            } else {
                sharedPrefHelper.privateFolderPasscode = passcode
                if (passCodeMode == 3) showMessage(R.string.passcode_changed)
                // The private folder finished itself when this screen covered it, so it is
                // opened again after a change too.
                openPrivateFolder()
            }
        }
    }

    private fun showMessage(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun openPrivateFolder() {
        startActivity(Intent(this, PrivateFolderActivity::class.java))
        finish()
    }

    companion object {
        var passCodeMode = 0
    }
}
