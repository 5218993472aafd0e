/*
 * A base activity that goes back to MainActivity after a period of inactivity. A CountDownTimer of
 * SettingManager.resetCountdown milliseconds runs while the activity is resumed, restarts on every
 * touch the activity itself handles, and warns with a toast at 10 and 5 seconds left. Subclasses
 * pause it with stopTimer, which sets isManualStop so that onResume, touches and restartTimer
 * leave it stopped until startTimer runs. The activity also maps Ctrl+Q to leave the process and
 * Ctrl+F1 to open settings.
 */
package com.obnerio.captureme.model

import android.content.Intent
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast

import com.obnerio.captureme.MainActivity
import com.obnerio.captureme.R
import com.obnerio.captureme.SettingsActivity
import com.obnerio.captureme.utilities.FullscreenActivity
import com.obnerio.captureme.utilities.SettingManager

abstract class RestartActivity : FullscreenActivity() {

    /**
     * Built once per instance and reads resetCountdown when the activity is constructed, so a
     * changed setting only affects activities created afterwards.
     */
    private val countDownTimer = object : CountDownTimer(SettingManager.resetCountdown, 1000) {
        override fun onFinish() {
            restart()
            countDownToast = null
        }

        override fun onTick(p0: Long) {
            // Integer division floors, so 10400 ms gives 10; a warning appears only if some tick
            // lands within that whole second.
            val seconds = (p0 / 1000).toInt()

            if (seconds == 5 || seconds == 10) {
                // Cancels the earlier warning so the 5-second toast replaces the 10-second one
                // instead of queuing behind it.
                countDownToast?.cancel()
                val info = seconds.toString() + getString(R.string.restart)
                countDownToast = Toast.makeText(this@RestartActivity, info, Toast.LENGTH_SHORT)
                countDownToast?.show()
            }


        }
    }


    private var countDownToast: Toast? = null

    /**
     * True while a subclass has paused the countdown with stopTimer; only startTimer clears it.
     */
    protected var isManualStop = false

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        //ctrl + q
        if (keyCode == KeyEvent.KEYCODE_Q && event != null && event.isCtrlPressed) {
            finishAndRemoveTask()
            System.exit(0)
        }

        //ctrl + F1
        if (keyCode == KeyEvent.KEYCODE_F1 && event != null && event.isCtrlPressed) {
            // Setting
            val intent = Intent(this, SettingsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        if (isManualStop) return
        countDownTimer.cancel()
    }

    override fun onResume() {
        super.onResume()
        if (isManualStop) return

        // Cancelling first makes start begin the full duration from now, rather than leaving a
        // second run pending.
        countDownTimer.cancel()
        countDownTimer.start()
    }

    protected fun startTimer() {
        countDownTimer.start()
        isManualStop = false
    }

    protected fun stopTimer() {
        countDownTimer.cancel()
        isManualStop = true
    }

    fun restartTimer() {
        if (isManualStop) return
        countDownTimer.cancel()
        countDownTimer.start()
    }

    /**
     * Passes the Foreground extra on so MainActivity returns with the same foreground; CLEAR_TOP
     * finishes any activities above an existing MainActivity in the task.
     */
    protected fun restart() {
        val newIntent = Intent(applicationContext, MainActivity::class.java)
        newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        val bundle = intent.extras

        val foreground = bundle?.getString("Foreground")

        if (!foreground.isNullOrEmpty()) {
            newIntent.putExtra("Foreground", foreground)
        }

        startActivity(newIntent)
    }

    /**
     * Activity.onTouchEvent only receives touches no view consumed, so taps on buttons or other
     * touch-handling views do not restart the countdown here.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        if (!isManualStop) {
            countDownTimer.cancel()
            countDownTimer.start()
        }

        return super.onTouchEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
    }

}
