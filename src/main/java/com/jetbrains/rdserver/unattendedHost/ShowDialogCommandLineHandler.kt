/*
 * Answers a command-line request to show a dialog by matching the requested name against decoded
 * string constants. Three names hand a decoded action id to the starter, one opens the full
 * settings dialog for the default project, and one opens the plugin manager for it. Any other
 * name, including null, shows an error dialog and returns exit code 1. The companion unpacks a
 * string table once in its init block, and decodeString then decodes single entries on demand and
 * caches them.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.getApplication

internal class ShowDialogCommandLineHandler(private val requestedDialog: String?, private val starter: ShowDialogStarter) {
  suspend fun process(): CliResult {
    when (requestedDialog) {
      // The when branches are tried from top to bottom and the first match wins. Each branch
      // decodes its constant only on first use; later requests read it from the cache.
      decodeString(1952719461, -1952717630, STRING_SEED.toInt()) -> starter.invokeAction(decodeString(1952719470, -1952738434, STRING_SEED.toInt()))
      decodeString(1952719460, 1952730644, STRING_SEED.toInt()) -> starter.invokeAction(decodeString(1952719469, -1952712946, STRING_SEED.toInt()))
      decodeString(1952719459, 1952715541, STRING_SEED.toInt()) -> starter.invokeAction(decodeString(1952719468, -1952739215, STRING_SEED.toInt()))
      // getServiceAsync is a suspending lookup, so process can only be called from a coroutine.
      decodeString(1952719463, 1952734524, STRING_SEED.toInt()) -> {
        (getApplication() as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject.let { proj ->
          ShowSettingsUtil.getInstance().showSettingsDialog(proj, *ShowSettingsUtilImpl.getConfigurableGroups(proj, true))
        }
      }
      decodeString(1952719462, -1952713321, STRING_SEED.toInt()) -> {
        (getApplication() as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject.let { proj ->
          val configurable = PluginManagerConfigurable()
          // editConfigurable runs inside try so that the configurable's UI resources are disposed
          // even if the dialog throws.
          try {
            ShowSettingsUtil.getInstance().editConfigurable(proj, configurable)
          }
          finally {
            configurable.disposeUIResources()
          }
        }
      }
      else -> {
        @Suppress("DialogTitleCapitalization")
        CodeWithMeUnattendedHostBundle.message(decodeString(1952719467, -1952738141, STRING_SEED.toInt()),
                                               requestedDialog ?: decodeString(1952719466, -1952742353, STRING_SEED.toInt())).let { message ->
          Messages.showErrorDialog(message, CommonBundle.message(decodeString(1952719465, 1952718319, STRING_SEED.toInt())))
          // This return leaves process directly, which skips the CliResult.OK below.
          return CliResult(1, message)
        }
      }
    }
    return CliResult.OK
  }

  private companion object {
    /**
     * Only the low 32 bits reach decodeString, through toInt().
     */
    private const val STRING_SEED = 59290070807209L

    // Per-position masks applied while unpacking the string table
    private val CHUNK_KEYS = intArrayOf(97, 95, 11, 104, 2, 22, 1)

    // Initial key offsets, selected by the low byte of an entry's first char
    private val DECODE_SHIFTS = intArrayOf(
      53, 39, 200, 115, 84, 132, 1, 99, 82, 188, 139, 60, 238, 212, 11, 242,
      157, 34, 48, 59, 46, 0, 237, 220, 253, 170, 146, 58, 133, 252, 12, 153,
      92, 197, 20, 162, 142, 70, 204, 105, 96, 27, 219, 78, 88, 156, 111, 86,
      164, 229, 112, 63, 141, 211, 218, 136, 148, 89, 90, 56, 165, 249, 54, 198,
      194, 80, 174, 147, 113, 193, 208, 7, 154, 121, 123, 163, 196, 231, 47, 22,
      130, 247, 10, 110, 176, 114, 24, 3, 23, 232, 2, 250, 29, 206, 127, 128,
      19, 41, 245, 151, 135, 67, 230, 254, 246, 66, 68, 107, 87, 203, 185, 37,
      173, 182, 83, 100, 251, 152, 73, 178, 75, 93, 234, 184, 189, 166, 248, 91,
      175, 149, 117, 9, 102, 134, 243, 160, 181, 61, 55, 217, 221, 195, 116, 158,
      228, 26, 143, 69, 227, 15, 191, 213, 52, 216, 42, 129, 18, 8, 50, 169,
      192, 161, 76, 201, 239, 124, 5, 159, 106, 79, 255, 137, 32, 6, 95, 120,
      244, 202, 45, 77, 241, 21, 98, 215, 131, 62, 33, 186, 49, 210, 235, 179,
      233, 126, 31, 4, 51, 236, 150, 226, 40, 30, 168, 74, 101, 125, 225, 180,
      224, 57, 72, 44, 144, 183, 140, 104, 108, 222, 25, 94, 171, 16, 172, 17,
      122, 214, 145, 119, 109, 28, 190, 209, 207, 138, 205, 240, 13, 103, 85, 177,
      155, 71, 81, 38, 118, 65, 187, 36, 167, 35, 43, 199, 223, 64, 14, 97
    )

    /**
     * The two unpackStrings calls in init fill these slots in order. Every slot that decodeString
     * computes must fall below 17.
     */
    private val encodedStrings = arrayOfNulls<String>(17)
    private val decodedStrings = arrayOfNulls<String>(17)

    init {
      // The first call fills slots from 0, starting with a chunk of length 8 and using base 55. It
      // returns the next free slot, and the second call continues from that slot.
      val next = unpackStrings("B\u008c\u00d7~\u00db\u0091\u00c8\u0090\u0007\u0011\u0004\u00dfT\u00fb\u00a5\u00d8\u0005\u0083U\u00a4\u00a3\u00d0\u0011\u008b\u00b6\u0096\u00d2\u0087\u00d4\u00dd\u00ca\u009cS\u00aeW@\u00d5\u0000\u009cH\u000f\u00a5\u00ab\u00fb?\u00c1\u00db\u00b9\u0080t\u008fa\u00d0r\u00a9\u00ec", 8, 55, 0)
      unpackStrings("!\u001f\u0001!\u0001!\u0001!\u0005J\u00c1\u00a8 @\u001c\u009c{\">5\u00f7\u0012\u00cb\u001a\u00da\u00bd\u00a4\u00e2^\u00b0+^\\\u00e0\u00ee\u00f2\u0012\u00ac\u0018E4P\u00d7\u000e\u00c7R\u0082\u0011\u00ff\u000f\u0011\u001d\u00d0\u00f9\u00ca\u0008\u00a1P\u001e\u0006\u0087\u009dd)\u00c80\u00d7\u007f\u0091K\u000a1\u00b2WE\u00f0i4\u00de%>\u00b7\u00de0\u00c8\u0010\u00f1\u00b5m\u0006\u0004x\u00b3\u00812v\u000b\u00a4\u00de\u00fd\u00b0\u0083\u0002]\u00ba\u00af\u00e3\u00f8", 2, 109, next)
    }

    // Splits a packed source into length-prefixed chunks, unmasks each one and stores it from the given slot on
    private fun unpackStrings(source: String, firstLength: Int, base: Int, start: Int): Int {
      // Only the first chunk's length is passed in; each later chunk is preceded by one char that
      // holds its length.
      var index = start
      // Starting at -1 lets the increment below land on 0 for the first chunk and, for later
      // chunks, step past the length char. For example, with firstLength 8 the first chunk is
      // chars 0..7, source[8] holds the next length, and the next chunk begins at 9.
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chars = source.substring(position, position + length).toCharArray()
        var j = 0
        // A do-while touches chars[0] before checking the size, so a zero-length chunk would
        // throw.
        do {
          // The mask cycles through CHUNK_KEYS every 7 chars, so j = 9 uses CHUNK_KEYS[2] = 11 and
          // XORs the char with base xor 11.
          chars[j] = (chars[j].code xor (base xor CHUNK_KEYS[j % 7])).toChar()
          j++
        }
        while (j < chars.size)
        encodedStrings[index++] = String(chars).intern()
        position += length
        // The loop ends once a chunk reaches the end of the source, and it returns start plus the
        // number of chunks stored.
        if (position >= source.length) {
          return index
        }
        length = source[position].code
      }
    }

    // Decodes the table entry selected by id and seed, caching the result
    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits of id xor seed xor the constant are kept.
      val slot = (id xor seed xor 0xffffd0ce.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char picks the shift that both starting keys share.
        val shift = DECODE_SHIFTS[chars[0].code and 0xff]
        val mixed = salt xor seed
        // The even key starts from the low byte of salt xor seed, and the odd key starts from the
        // second byte. Both wrap into 0..255: a low byte of 10 with shift 53 gives -43, which
        // becomes 213.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own rolling key. After each char, the key is
        // rotated right by 3 within 8 bits and XORed with the decoded char. A key of 1 therefore
        // becomes 32 before the XOR, so each output char depends on every earlier char of the same
        // parity.
        for (k in chars.indices) {
          if (k % 2 == 0) {
            chars[k] = (chars[k].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
          }
          else {
            chars[k] = (chars[k].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      // The entry is non-null here because it was either set just above or by an earlier call.
      return decodedStrings[slot]!!
    }
  }
}
