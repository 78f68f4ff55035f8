/*
 * Runs as a JUnit test so the Robolectric runner supplies the Android environment, then keeps a
 * line-based command loop on the test thread until input ends or quit arrives. After every command
 * it pumps 50 ms and prints only what arrived since the last print: cast states, then player
 * events, then analytics log lines, each with its own prefix. ready is printed once the startup
 * output has been flushed.
 */
package com.brivalor.kids.example

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric and answers commands read from standard input (see README).
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val host = AppHost().start()
        // How many entries of each list were already printed, so flush prints each entry once.
        var shown = 0
        var castShown = 0
        fun flush() {
            host.castStates.drop(castShown).forEach { println("cast-state $it") }
            castShown = host.castStates.size
            host.events.drop(shown).forEach { println("event $it") }
            shown = host.events.size
            // Analytics events are read from the FirebaseAnalytics log tag. Clearing all logs
            // afterwards keeps them from being printed again.
            ShadowLog.getLogsForTag("FirebaseAnalytics").forEach { println("analytics ${it.msg}") }
            ShadowLog.clear()
        }
        flush()
        println("ready")
        while (true) {
            // At most four words, so a JSON argument keeps its spaces: call ch m followed by a
            // JSON object with a space inside splits into call, ch, m and the whole JSON. End of
            // input ends the loop; a blank line gives one empty word.
            val words = (readLine() ?: break).trim().split(" ", limit = 4)
            try {
                // A missing word throws IndexOutOfBoundsException, which is caught below. For auto
                // play, each JSON value becomes a Bundle entry: an int goes in with putInt, and
                // any other value, such as 1.5 or true, goes in as its text.
                when (words[0]) {
                    "call" -> println(host.call(words[1], words[2], words.getOrNull(3)))
                    "auto" -> when (words[1]) {
                        "root", "children" -> host.autoChildren(words.getOrNull(2)).forEach {
                            // One line per item: id, title, playable or browsable, then its sorted
                            // extras keys, or null when it has no extras.
                            println("${it.mediaId} | ${it.description.title} | ${if (it.isPlayable) "playable" else "browsable"} | ${it.description.extras?.keySet()?.sorted()}")
                        }
                        "play" -> host.autoPlay(words[2], words.getOrNull(3)?.let { json ->
                            android.os.Bundle().apply { org.json.JSONObject(json).let { o -> o.keys().forEach { k -> o.get(k).let { v -> if (v is Int) putInt(k, v) else putString(k, v.toString()) } } } }
                        })
                        else -> println("auto root|children <id>|play <id> [json]")
                    }
                    "cast" -> host.cast(words.getOrNull(1) == "on")
                    "dialog" -> println(host.dialog())
                    "activity" -> host.activity(words.getOrNull(1) == "resume")
                    "task-removed" -> host.taskRemoved()
                    "noisy" -> host.noisy()
                    "button" -> host.button(words[1])
                    "notification" -> println(host.notification())
                    "wait" -> host.pump(words[1].toLong())
                    "quit" -> break
                    "" -> {}
                    else -> println("unknown command: ${words[0]}")
                }
            } catch (e: Exception) {
                println("error: $e")
            }
            // Gives the command's follow-up work time to run before the flush.
            host.pump(50)
            flush()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Running the class through JUnit gives the Robolectric environment from a plain main;
            // the exit code is 0 only when the run had no failure.
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
