/*
 * Drives the whole app under Robolectric against an in-process stub API server. Each test seeds
 * users and a conversation, points the app at the server through system properties as alice,
 * launches MainActivity, and steps its main looper and Compose clock with until. A second client,
 * bob, plays the peer: it sends messages, sets typing and answers calls. Permission dialogs are
 * answered by answer, which checks exactly what was asked and feeds the system's result back to
 * the activity.
 */
package online.ralvafen.deep

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import apistub.ApiServer
import online.ralvafen.deep.data.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.io.ByteArrayInputStream
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class DeepAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = ApiServer(0)
    /**
     * Acts as the other side of the chat, using the token bob.
     */
    private val bob = ApiClient(server.url(), "bob")
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var chatWithBob: String

    @Before
    fun setUp() {
        server.addUser("alice", "Алиса")
        server.addUser("bob", "Борис")
        server.addUser("carol", "Вера")
        chatWithBob = server.addConversation("alice", "bob")
        // Set before any launch, so they are in place when MainActivity starts.
        System.setProperty("deep.api.url", server.url())
        System.setProperty("deep.token", "alice")
    }

    @After
    fun tearDown() {
        // Closes the activity only if the test launched one.
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Runs the app (its threads, its main looper and its clock) until [done]. */
    private fun until(done: () -> Boolean) {
        // Gives up after 10 s of wall time.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep lets the server and IO threads progress. Each round then moves the
            // main looper and the Compose clock by 100 ms, so the chat poll's 1.5 s wait passes in
            // about 15 rounds.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
        }
    }

    /**
     * Matches a whole text or a content description; substring widens only the text match.
     */
    private fun nodes(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring) or hasContentDescription(text))

    private fun shows(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = until { shows(text) }

    private fun click(text: String) {
        waitFor(text)
        // Waits first, then clicks the first match, so for a text shown twice the first node found
        // is clicked.
        nodes(text)[0].performClick()
    }

    /**
     * Any indeterminate progress indicator counts as the spinner.
     */
    private fun spinnerShown() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

    private fun grant(vararg permissions: String) = shadowOf(ApplicationProvider.getApplicationContext<DeepApp>()).grantPermissions(*permissions)

    /** Checks that the app asked last for [permissions] and answers as the system's dialog does. */
    private fun answer(vararg permissions: String, granted: Boolean) {
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            val asked = request.requestedPermissions
            // The asked permissions must match in both count and order.
            assertEquals(permissions.toList(), asked.toList())
            // Granting in the shadow application before the result arrives makes later permission
            // checks succeed too.
            if (granted) grant(*asked)
            val result = Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (granted) 0 else -1 })
            // Delivered as the result of the system permission request, as the real dialog would
            // deliver it.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1, result)
        }
    }

    private fun openChatWithBob() {
        launch()
        click("Борис")
        waitFor("Назад")
    }

    @Test
    fun startShowsTheConversationsOfTheServer() {
        server.addConversation("carol", "alice")
        launch()
        waitFor("Вера")
        assertTrue(shows("Чаты") && shows("Борис"))
    }

    @Test
    fun chatsListShowsSpinnerWhileLoadingThenEmptyState() {
        System.setProperty("deep.token", "carol")
        // The spinner and the absence of the empty-state text are checked inside this block; the
        // empty state is expected only after leaving it.
        synchronized(server) {
            launch()
            until { spinnerShown() }
            assertTrue(!shows("Пока нет чатов"))
        }
        waitFor("Пока нет чатов")
        assertTrue(!spinnerShown())
    }

    @Test
    fun searchFiltersTheChatsAndTheClearIconBringsThemBack() {
        server.addConversation("alice", "carol")
        launch()
        waitFor("Вера")
        // Mixed case still matches Борис and drops Вера.
        compose.onNode(hasSetTextAction()).performTextInput("бОр")
        until { !shows("Вера") }
        assertTrue(shows("Борис"))
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        // A query with no match shows the empty-search text, while the search field stays on
        // screen.
        waitFor("Ничего не нашли")
        compose.onNode(hasSetTextAction()).assertExists()
        click("Очистить")
        until { shows("Борис") && shows("Вера") }
    }

    @Test
    fun pullToRefreshReloadsAndAFailedReloadKeepsTheList() {
        launch()
        waitFor("Борис")
        server.addConversation("alice", "carol")
        // The first swipe must pick up the conversation added after launch.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("Вера")
        // With the server gone, the next reload fails, and both rows must remain after the spinner
        // ends.
        server.stop()
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        until { !spinnerShown() }
        assertTrue(shows("Борис") && shows("Вера"))
    }

    @Test
    fun openChatHeaderShowsPresenceTypingAndTelemetryThenBack() {
        openChatWithBob()
        assertTrue(!shows("Чаты") && shows("Борис"))
        // Bob starts offline, and his typing notice must reach the header through the chat poll.
        waitFor("не в сети")
        bob.setTyping(chatWithBob, true)
        waitFor("печатает")
        // The header also shows the peer's reported app version and client state.
        assertTrue(shows("v${BuildConfig.VERSION_NAME}") && shows("foreground"))
        bob.setTyping(chatWithBob, false)
        waitFor("в сети")
        click("Назад")
        waitFor("Чаты")
    }

    @Test
    fun sendMessageWithButtonAndKeyboard() {
        openChatWithBob()
        val field = compose.onNode(hasSetTextAction())
        // Blank input keeps the voice-message button and shows no Send button.
        field.performTextInput("   ")
        assertTrue(shows("Voice message") && !shows("Send"))
        field.performTextReplacement("Привет")
        click("Send")
        waitFor("Привет")
        waitFor("Voice message")
        field.performTextInput("Как дела?")
        field.performImeAction()
        waitFor("Как дела?")
        // The server got both messages in order, the second one sent with the keyboard action.
        assertEquals(listOf("Привет", "Как дела?"), bob.messages(chatWithBob).map { it.text })
        bob.send(chatWithBob, "Хорошо")
        // A message from the peer appears through the poll.
        waitFor("Хорошо")
    }

    @Test
    fun voiceMessageAsksForTheMicrophoneRecordsAndUploads() {
        openChatWithBob()
        click("Voice message")
        // Recording asks for the microphone only, and granting it starts the recording.
        answer(Manifest.permission.RECORD_AUDIO, granted = true)
        waitFor("Идёт запись…")
        // Inside this block the upload is still running, so the spinner shows and the attach and
        // voice buttons are disabled.
        synchronized(server) {
            click("Отправить запись")
            until { spinnerShown() }
            compose.onNodeWithContentDescription("Attachments").assertIsNotEnabled()
            compose.onNodeWithContentDescription("Voice message").assertIsNotEnabled()
        }
        // The uploaded file keeps the voice- prefix that startRecording gives it.
        until { bob.messages(chatWithBob).any { it.file.orEmpty().startsWith("voice-") } && !spinnerShown() }
    }

    @Test
    fun attachedFileIsUploadedAndAFailedUploadSaysSo() {
        val uri = Uri.parse("content://files/notes.txt")
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        // The picked uri serves the bytes of hello.
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream("hello".toByteArray()))
        val pick = {
            click("Attachments")
            click("Файл")
            scenario.onActivity {
                // Hands the uri back as the result of the file-picker activity the app started.
                shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        openChatWithBob()
        pick()
        waitFor("📎 notes.txt")
        // The upload is named after the uri's display name or last segment, notes.txt.
        assertEquals("notes.txt", bob.messages(chatWithBob).single().file)
        server.stop()
        pick()
        // With the server stopped, the second upload must show the network error and then end its
        // spinner.
        waitFor("Нет сети")
        until { !spinnerShown() }
    }

    @Test
    fun voiceCallFromTheChatConnectsMutesAndHangsUp() {
        openChatWithBob()
        click("Позвонить")
        // A voice call asks for the microphone only.
        answer(Manifest.permission.RECORD_AUDIO, granted = true)
        waitFor("Вызов…")
        val call = bob.currentCall()!!
        // Bob sees the call as incoming and without video.
        assertTrue(call.incoming && !call.video)
        bob.callAction(call.id, "accept")
        waitFor("Идёт разговор")
        // Waits for any text containing " ms" once the call is connected.
        until { nodes(" ms", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Unmuted with a phone input, the mic chip reads Мик; once muted, it reads Вкл.
        click("Мик")
        waitFor("Вкл.")
        click("Завершить")
        until { !shows("Идёт разговор") }
        // Hanging up must also end the call on the server.
        assertNull(bob.currentCall())
    }

    @Test
    fun videoCallWaitsForTheCameraThenTurnsItOffForThePeer() {
        // With the microphone already granted, the video call asks only for the camera.
        grant(Manifest.permission.RECORD_AUDIO)
        openChatWithBob()
        click("Видеозвонок")
        answer(Manifest.permission.CAMERA, granted = false)
        compose.waitForIdle()
        // A denied camera must not place a call.
        assertNull(bob.currentCall())
        click("Видеозвонок")
        answer(Manifest.permission.CAMERA, granted = true)
        until { bob.currentCall()?.video == true }
        bob.callAction(bob.currentCall()!!.id, "accept")
        waitFor("Идёт разговор")
        assertTrue(bob.currentCall()!!.remoteCamera)
        click("Сменить")
        click("Камера")
        // Turning the camera off must reach the peer and hide the switch-camera button.
        until { !bob.currentCall()!!.remoteCamera && !shows("Сменить") }
    }

    @Test
    fun incomingCallIsDeclinedOrAcceptedAfterThePermissions() {
        launch()
        waitFor("Борис")
        bob.placeCall("alice", false)
        waitFor("Входящий звонок")
        // The incoming call screen asks for Bluetooth first; it is denied, and the call still
        // proceeds.
        answer(Manifest.permission.BLUETOOTH_CONNECT, granted = false)
        click("Отклонить")
        until { !shows("Входящий звонок") }
        assertNull(bob.currentCall())
        bob.placeCall("alice", true)
        waitFor("Входящий видеозвонок")
        answer(Manifest.permission.BLUETOOTH_CONNECT, granted = false)
        click("Принять")
        // Accepting a video call asks for the microphone and camera together; denying both leaves
        // the call ringing.
        answer(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, granted = false)
        grant(Manifest.permission.RECORD_AUDIO)
        // With the microphone now granted, the second accept asks only for the camera.
        click("Принять")
        answer(Manifest.permission.CAMERA, granted = true)
        waitFor("Идёт разговор")
        assertEquals("active", bob.currentCall()!!.state)
    }

    @Test
    fun audioSettingsSheetAsksForBluetoothAndSwitchesTheRoute() {
        val audio = ApplicationProvider.getApplicationContext<Context>().getSystemService(AudioManager::class.java)!!
        // Offers an earpiece, a speaker and a Bluetooth SCO headset as communication devices.
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        grant(Manifest.permission.RECORD_AUDIO)
        openChatWithBob()
        click("Позвонить")
        waitFor("Вызов…")
        answer(Manifest.permission.BLUETOOTH_CONNECT, granted = false)
        // Clicking Телефон brings a second Bluetooth request, which is granted this time.
        click("Телефон")
        answer(Manifest.permission.BLUETOOTH_CONNECT, granted = true)
        click("Динамик")
        // Picking the speaker must switch the audio manager's device and leave two Динамик nodes
        // on screen.
        until { nodes("Динамик").fetchSemanticsNodes().size == 2 && audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        click("Микрофон телефона")
        // Choosing the phone microphone leaves the speaker as the communication device.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        click("Bluetooth-гарнитура")
        // A Bluetooth input route makes the mic chip read BT мик and moves the device to SCO.
        waitFor("BT мик")
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.communicationDevice?.type)
        bob.callAction(bob.currentCall()!!.id, "decline")
        // When the peer declines, the settings sheet must close, and a new call must not reopen
        // it.
        until { !shows("Микрофон телефона") }
        click("Позвонить")
        waitFor("Вызов…")
        assertTrue(!shows("Микрофон телефона"))
    }

    @Test
    fun refusedCallShowsItsErrorOnce() {
        grant(Manifest.permission.RECORD_AUDIO)
        // Carol's call makes Bob busy before Alice calls him.
        ApiClient(server.url(), "carol").placeCall("bob", false)
        openChatWithBob()
        click("Позвонить")
        waitFor("Абонент занят")
        // The refusal text shows and then goes away, and the call manager's error must be cleared
        // afterwards.
        until { !shows("Абонент занят") }
        assertNull(DeepApp.getInstance().callManager.error.value)
    }
}
