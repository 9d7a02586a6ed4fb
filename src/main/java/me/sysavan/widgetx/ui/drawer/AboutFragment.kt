/*
 * About screen: shows the app name and version, opens the website, privacy policy and agreement
 * links in a browser, pushes the open-source list and shows the bundled change log in a dialog. A
 * hidden log item counts rapid taps in clickCount, and resetClickRunnable clears the count. The
 * fourth quick tap offers to share or email the log. Both share paths first call writeLogToFile,
 * which dumps logcat through readLogcat and appends it to the logger's file. Only then do they
 * build the file URI, so the attachment carries the fresh dump.
 */
package me.sysavan.widgetx.ui.drawer

import app.account.AccountManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.net.ApiManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.io.DeviceInfo
import app.io.SdkCheck
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import app.util.Logger
import app.util.error
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAboutBinding
import me.sysavan.widgetx.service.foreground.DaemonService

class AboutFragment : BaseFragment<BaseActivity, FragmentAboutBinding>() {
    companion object {
        const val TAG = "AboutFragment"
        const val WEBSITE_URL = "https://developer.example"

        @JvmStatic
        fun newInstance(): AboutFragment {
            // Builds the fragment with an empty arguments bundle.
            val args = Bundle()
            val fragment = AboutFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * 点击次数
     */
    private var clickCount = 0

    /**
     * Appends the logcat dump plus a trailing newline to the logger's file in append mode, so
     * earlier content is kept; use closes the writer and the stream, and IO failures propagate to
     * the caller.
     */
    private fun writeLogToFile() {
        val log = readLogcat()
        FileOutputStream(Logger.getLogFile(), true).use {
            OutputStreamWriter(it).use { writer ->
                writer.append(log)
                writer.append('\n')
            }
        }
    }

    private fun sendLogByEmail() {
        writeLogToFile()
        // 发送日志到邮箱
        val emailAddress = "support@developer.example"
        // The message/rfc822 type steers the chooser toward email apps; the same address goes in
        // both To and CC, and the subject is the account name, or "none" when that is null.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        intent.putExtra(Intent.EXTRA_CC, arrayOf(emailAddress))
        // 邮件标题
        intent.putExtra(Intent.EXTRA_SUBJECT, AccountManager.getAccountName() ?: "none")
        // 邮件正文
        intent.putExtra(Intent.EXTRA_TEXT, "")

        val uri: Uri
        if (SdkCheck.isAtLeastN()) {
            val authority = "${requireContext().packageName}.fileprovider"
            uri = FileProvider.getUriForFile(requireContext(), authority, Logger.getLogFile())
        } else {
            uri = Uri.fromFile(Logger.getLogFile())
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, null))
    }

    private fun shareLogFile() {
        try {
            writeLogToFile()

            val uri: Uri
            if (SdkCheck.isAtLeastN()) {
                val authority = "${requireContext().packageName}.fileprovider"
                uri = FileProvider.getUriForFile(requireContext(), authority, Logger.getLogFile())
            } else {
                uri = Uri.fromFile(Logger.getLogFile())
            }

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.type = "*/*"
            startActivity(shareIntent)
        } catch (e: Exception) {
            error(e.message, e)
        }
    }

    /**
     * Zeroes the tap counter; it is posted with a 200 ms delay after each tap that does not open
     * the dialog.
     */
    private val resetClickRunnable = Runnable { clickCount = 0 }

    @SuppressLint("SetTextI18n")
    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener { hostActivity.finish() } // 退出实现

        binding.tvVersion.text = getString(R.string.app_name) + " " +
            DeviceInfo.getAppVersionName(requireContext())
        // Tapping the version label stops DaemonService.
        binding.tvVersion.setOnClickListener {
            val intent = Intent(hostActivity, DaemonService::class.java)
            hostActivity.stopService(intent)
        }

        binding.itemWebsite.setOnClickListener {
            // Each link item reports an analytics event with the label_about label before it opens
            // its target in a new task.
            AnalyticsTracker.onEvent(hostActivity, "view_web_site", "label_about")
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL))
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(webIntent)
        }
        // 点击，开源项目
        binding.itemOpenSource.setOnClickListener {
            AnalyticsTracker.onEvent(hostActivity, "view_open_source", "label_about")
            val openSourceFragment = OpenSourceFragment.createInstance()
            openSourceFragment.attachToManager(hostActivity.supportFragmentManager)
        }
        // 点击，隐私政策
        binding.itemPrivacyPolicy.setOnClickListener {
            AnalyticsTracker.onEvent(hostActivity, "view_privacy_policy", "label_about")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ApiManager.getPolicyUrl()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        // 点击，用户协议
        binding.itemAgreement.setOnClickListener {
            AnalyticsTracker.onEvent(hostActivity, "view_agreement", "label_about")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ApiManager.getAgreementUrl()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        // 点击，Change Log
        binding.itemChangeLog.setOnClickListener {
            // Reads the whole changelog asset as text in the platform default charset, and use
            // closes the stream; a missing asset throws here.
            val log = it.context.assets.open("changelog").use { inputStream ->
                InputStreamReader(inputStream, Charset.defaultCharset()).buffered().readText()
            }
            MaterialAlertDialogBuilder(it.context)
                .setTitle(R.string.change_log)
                .setMessage(log)
                .setPositiveButton(R.string.i_know, null)
                .show()
        }

        // 隐藏。连续点击发送日志文件
        binding.itemSendLog.setOnClickListener {
            // 连续点击4次
            if (clickCount++ == 3) {
                // clickCount++ compares the old value, so taps one to three (old values 0, 1, 2)
                // only reschedule the reset, and the fourth opens the dialog. Each tap must come
                // within 200 ms of the last: taps at 0, 150, 300 and 450 ms open it, while a 250
                // ms gap lets resetClickRunnable zero the count.
                CommonDialogFragment().apply {
                    dialogProvider = {
                        AlertDialog.Builder(this@AboutFragment.hostActivity).setItems(
                            arrayOf(
                                this@AboutFragment.getString(R.string.send_log_by_other),
                                this@AboutFragment.getString(R.string.send_log_by_email)
                            )
                        ) { _: DialogInterface?, which: Int ->
                            if (which == 0) {
                                // Index 0 is the send-by-other item; any other index is the email
                                // item.
                                shareLogFile()
                            } else {
                                sendLogByEmail()
                            }
                        }.setPositiveButton(R.string.cancel, null).create()
                    }
                    show(this@AboutFragment.hostActivity.supportFragmentManager, null)
                }
            } else {
                // Removing before posting keeps only one reset pending, so the 200 ms window
                // restarts from this tap.
                binding.root.removeCallbacks(resetClickRunnable)
                binding.root.postDelayed(resetClickRunnable, 200)
            }
        }
    }

    private fun readLogcat(): String {
        var process: Process? = null
        val log = StringBuilder()
        try {
            // -d dumps the current buffer and exits, so the reading loop ends; -v time prefixes
            // each line with a timestamp.
            process = Runtime.getRuntime().exec("logcat -d -v time")
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                // readLine strips line terminators, so each line gets a newline back.
                log.append(line)
                log.append("\n")
            }
        } catch (e: IOException) {
            // On IOException the text read so far, possibly empty, is still returned.
            Logger.error(e.message, e)
        } finally {
            // Destroys the logcat process on every exit path.
            process?.destroy()
        }
        return log.toString()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_about
    }

}
