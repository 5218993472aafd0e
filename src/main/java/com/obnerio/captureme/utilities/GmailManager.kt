/*
 * Builds an email with an optional file attachment, encodes it for the Gmail API and sends it on a
 * dedicated background thread. The public sendMessage posts the work to emailHandler. There,
 * createEmail builds the MimeMessage, createMessageWithEmail serializes and encodes it into a
 * Message, and the private sendMessage runs the API call. Outcomes are posted back to the main
 * thread through LiveData, and isLastSuccess is set before each post so observers see the matching
 * value.
 */
package com.obnerio.captureme.utilities

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.util.Base64
import com.google.api.services.gmail.Gmail
import com.google.api.services.gmail.model.Message
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.DataSource
import javax.activation.FileDataSource
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

object GmailManager {

    /**
     * Set on the main thread only when the Gmail call needs the user's consent; isFinished is not
     * posted in that case.
     */
    val recoverableIntent = MutableLiveData<Intent>()
    /**
     * Only ever set to true, after any attempt other than the consent case, so observers read the
     * outcome from isLastSuccess.
     */
    val isFinished = MutableLiveData<Boolean>()
    var isLastSuccess = false
    /**
     * One HandlerThread is started when the object is first used, so posted sends run one at a
     * time in the order they were posted.
     */
    private val emailHandler : Handler = Handler(HandlerThread("Email").also { it.start() }.looper)

	fun sendMessage(
		service: Gmail, userId: String?, to: String, from: String, subject: String,
		bodyText: String, attachmentFile: File?
	) {
        // Runs on the email thread because the network call in the private sendMessage blocks
        // until Gmail answers.
        emailHandler.post(object : Runnable{
            override fun run() {
                try{
                    val message = createMessageWithEmail(to, from, subject, bodyText, attachmentFile)
                    sendMessage(service, userId, message)
                    isLastSuccess = true
                    // LiveData.value may only be assigned on the main thread, so each result is
                    // posted through a main-looper Handler.
                    Handler(Looper.getMainLooper()).post(object : Runnable{
                        override fun run() {
                            isFinished.value = true
                        }
                    })
                }
                catch (e: UserRecoverableAuthIOException){
                    Log.i("GmailManager", "Requiring permission.")
                    isLastSuccess = false
                    // The intent comes from the exception, and isLastSuccess is false until a
                    // later attempt succeeds.
                    Handler(Looper.getMainLooper()).post(object : Runnable{
                        override fun run() {
                            recoverableIntent.value = e.intent
                        }
                    })
                }
                catch (e: SocketTimeoutException){
                    Log.e("GmailManager", "Socket timeout:" + e.message + ". " + e.stackTrace )
                    isLastSuccess = true
                    Handler(Looper.getMainLooper()).post(object : Runnable{
                        override fun run() {
                            isFinished.value = true
                        }
                    })
                }
                catch (e: Exception){
                    // Any other failure in building, encoding or sending ends here, so every
                    // attempt except the consent case reaches isFinished.
                    Log.e("GmailManager", "Failed to send email due to $e")
                    isLastSuccess = false
                    Handler(Looper.getMainLooper()).post(object : Runnable{
                        override fun run() {
                            isFinished.value = true
                        }
                    })
                }
            }
        })
	}

	@Throws(MessagingException::class, IOException::class)
	private fun sendMessage(
		service: Gmail, userId: String?, email: Message
	) {
		// execute() blocks and reports failures as exceptions, which propagate to the runnable in
		// the public sendMessage.
		val message: Message = service.users().messages().send(userId, email).execute()

		Log.d("GmailManager", "Message id: ${message.id}")
		Log.d("GmailManager", message.toPrettyString())
	}

	@Throws(MessagingException::class, IOException::class)
	private fun createMessageWithEmail(
		to: String, from: String, subject: String,
		bodyText: String, attachmentFile: File?
	): Message {
		val buffer = ByteArrayOutputStream()
		val email = createEmail(to, from, subject, bodyText, attachmentFile)
		email.writeTo(buffer)
		val bytes = buffer.toByteArray()
		// The Message raw field carries the whole serialized MIME message in URL-safe base64.
		val encodedEmail = Base64.encodeBase64URLSafeString(bytes)
		val message = Message()
		message.raw = encodedEmail
		return message
	}

	@Throws(MessagingException::class)
	private fun createEmail(
		to: String,
		from: String,
		subject: String,
		bodyText: String,
		attachmentFile: File?
	): MimeMessage {
		val props = Properties()
		// The session is used here only to build the message; delivery goes through the Gmail
		// service instead.
		val session = Session.getDefaultInstance(props, null)

		val email = MimeMessage(session)
		val toAddress = InternetAddress(to)
		email.setFrom(InternetAddress(from))
		email.addRecipient(javax.mail.Message.RecipientType.TO, toAddress)
		email.subject = subject
		val multipart = MimeMultipart().apply {
			val mimeBodyPart1 = MimeBodyPart().apply {
				setText(bodyText)
			}
            addBodyPart(mimeBodyPart1)
			// The attachment part is added only when a file is given, after the text part, and the
			// file name becomes the attachment's name.
			attachmentFile?.let {
				 val mimeBodyPart = MimeBodyPart().apply{
					 val source: DataSource = FileDataSource(it)
					 dataHandler = DataHandler(source)
					 fileName = it.name
				}
				this.addBodyPart(mimeBodyPart)
			}
		}
		email.setContent(multipart)
		return email
	}
}
