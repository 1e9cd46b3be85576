/*
 * Starts an IDE backend in unattended remote-development mode. premain() settles the new-UI
 * choice. Later, start() applies fixed settings, parses the -l/-p options, records them for a
 * restart, initialises the host and prints its direct link. premain() must run before start(),
 * because start() reads needsToStoreNewUiInStart, which only premain() sets. Every text comes from
 * decryptString(), which reads a 29-entry table built once by unpackStrings() and caches each
 * result by slot.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rdserver.network.ConnectionPort
import com.jetbrains.rdserver.network.FixedPort

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress

import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

internal object UnattendedStarterUtil {
  // set true in premain() when the new-UI choice differs from the current one, stored and cleared in start()
  private var needsToStoreNewUiInStart = false

  // Encoded string table, decoded lazily by decryptString()
  private val encryptedStrings: Array<String?> = unpackStrings()
  /**
   * A cache that uses the same slots as encryptedStrings. A slot must lie in 0..28, and a filled
   * entry is returned without recomputing.
   */
  private val decryptedStrings = arrayOfNulls<String>(29)

  /**
   * Has 256 entries and is indexed by the low byte of an entry's first char, so every index is in
   * range. The value found is the offset subtracted from both starting masks in decryptString().
   */
  private val STRING_SUBSTITUTION = intArrayOf(
    123, 199, 20, 47, 77, 67, 242, 143, 237, 6,
    198, 183, 221, 163, 88, 14, 225, 219, 201, 233,
    116, 239, 209, 98, 155, 162, 165, 91, 211, 74,
    19, 1, 130, 125, 234, 112, 186, 144, 89, 195,
    57, 104, 135, 164, 205, 213, 131, 178, 23, 72,
    142, 214, 121, 38, 50, 113, 152, 240, 158, 126,
    175, 133, 11, 245, 236, 43, 80, 185, 71, 216,
    36, 191, 129, 204, 206, 230, 68, 34, 190, 103,
    48, 81, 35, 42, 171, 27, 78, 222, 212, 168,
    218, 173, 145, 83, 181, 70, 86, 193, 141, 166,
    52, 12, 172, 79, 92, 96, 106, 3, 252, 196,
    224, 59, 85, 226, 93, 13, 58, 97, 244, 54,
    235, 84, 111, 253, 100, 210, 32, 127, 124, 184,
    5, 94, 176, 174, 55, 161, 180, 138, 154, 227,
    37, 39, 128, 136, 40, 115, 110, 15, 228, 21,
    102, 247, 82, 188, 137, 254, 28, 41, 139, 182,
    156, 241, 87, 255, 33, 73, 169, 107, 44, 134,
    9, 109, 217, 179, 45, 147, 53, 46, 108, 120,
    170, 148, 167, 159, 60, 220, 4, 22, 29, 246,
    203, 69, 160, 26, 197, 251, 62, 229, 51, 61,
    18, 101, 202, 208, 149, 177, 192, 7, 146, 117,
    207, 8, 66, 249, 238, 56, 122, 90, 194, 75,
    157, 76, 95, 243, 10, 200, 223, 132, 17, 16,
    105, 153, 25, 215, 150, 231, 64, 118, 250, 49,
    119, 24, 0, 30, 187, 140, 232, 2, 151, 99,
    248, 63, 189, 65, 31, 114
  )

  internal fun premain() {
    // The Long is truncated to its low 32 bits for decryptString(), while the full Long goes to
    // MethodLookup.resolve().
    val stringKey = 107555573319965L.toInt()
    // The property lookup is dispatched reflectively
    val propertyValue = try {
      // The call takes one string argument, and its result is cast to String?.
      MethodLookup.resolve(-3787502349082000354L, 107555573319965L)
        .invoke(null, *MethodLookup.arguments(decryptString(-1002292290 - -1845, 1002292290 + 9476, stringKey))) as String?
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the exception the target itself threw.
      throw e.targetException
    }
    // Null means no boolean was derived from the value; the configuration-directory check below
    // may then still choose one.
    var toggledNewUi = UnattendedHostManager.toBooleanWithNumerics(propertyValue)
    if (toggledNewUi != null) {
      logger.info(decryptString(-1002292290 - -1844, 1002292290 - 4507, stringKey) + toggledNewUi +
                  decryptString(-1002292290 - -1843, 1002292290 + 2439, stringKey))
    }
    else {
      // A missing entry under the config directory selects the new UI. If the entry exists,
      // toggledNewUi stays null and nothing is overridden.
      val configurationDir = PathManager.getConfigDir().resolve(decryptString(-1002292290 - -1842, 1002292290 - 14620, stringKey))
      if (!configurationDir.exists()) {
        logger.info(decryptString(-1002292290 - -1848, -1002292290 - -3373, stringKey))
        toggledNewUi = true
      }
    }
    // Only a choice that differs from the current state is applied, e.g. true while isNewUI() is
    // false. Equal values and null leave both the UI and the flag untouched.
    if (toggledNewUi != null && toggledNewUi != ExperimentalUI.isNewUI()) {
      // The override covers this session only; storing it is deferred to startInEdt(), reached
      // through the flag set next.
      NewUiValue.overrideNewUiForOneRemDevSession(toggledNewUi)
      needsToStoreNewUiInStart = true
    }
    UnattendedHostManager.getInstance().isUnattendedMode = true
  }

  /**
   * Logs once, then makes up to three reflective calls with two string arguments each. The first
   * runs only when shouldTrustAllProjects is set, the other two always. A target's exception is
   * rethrown unwrapped, so the remaining calls are skipped.
   */
  private fun setupInitialConfiguration() {
    val stringKey = 80305145999327L.toInt()
    logger.info(decryptString(-2142470220 - -25731, 2142470220 - 31848, stringKey))

    // Each setting is applied through a reflectively dispatched call
    if (UnattendedHostManager.shouldTrustAllProjects) {
      try {
        MethodLookup.resolve(7882281708748963092L, 80305145999327L)
          .invoke(null, *MethodLookup.arguments(decryptString(-2142470220 - -25730, 2142470220 - 8105, stringKey),
                                                decryptString(-2142470220 - -25733, 2142470220 - 3128, stringKey)))
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    try {
      MethodLookup.resolve(7882281708748963092L, 80305145999327L)
        .invoke(null, *MethodLookup.arguments(decryptString(-2142470220 - -25732, -2142470220 - -24286, stringKey),
                                              decryptString(-2142470220 - -25735, 2142470220 - 27783, stringKey)))
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    try {
      MethodLookup.resolve(7882281708748963092L, 80305145999327L)
        .invoke(null, *MethodLookup.arguments(decryptString(-2142470220 - -25734, 2142470220 - 717, stringKey),
                                              decryptString(-2142470220 - -25737, 2142470220 - 5050, stringKey)))
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * With stopAtNonOption true, parsing stops at the first token that is not a known option, and
   * that token and all after it are kept. -l and -p with their values are consumed. E.g. ["-p",
   * "5990", "foo", "-x"] returns ["foo", "-x"].
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()

    val line = parser.parse(options, args.toTypedArray(), true)

    return line.args
  }

  internal suspend fun start(
    defaultPort: ConnectionPort,
    args: List<String>,
    overrideOptionSet: Options? = null
  ) {
    val stringKey = 61019959863024L.toInt()

    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }
    setupInitialConfiguration()
    CustomInstallPathHelper.checkPath()

    // Runs on the EDT with any modality, so an open modal dialog does not hold the store back.
    // Skipped when premain() changed nothing.
    if (needsToStoreNewUiInStart) withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      startInEdt()
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()

    // With a caller-supplied option set, stopAtNonOption is false, so Commons CLI throws on an
    // unknown option instead of passing it through.
    val line = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)

    // A non-numeric -p value throws NumberFormatException. Without -p, or when the option set
    // lacks it, defaultPort is used.
    val connectionPort = line.getOptionValue('p')?.let { port -> FixedPort(port.toInt()) } ?: defaultPort
    // Null when -l is absent. getByName resolves host names and may throw UnknownHostException.
    val address = line.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // A fixed leading argument, then each given -l and -p value preceded by its own fixed string,
    // so a restart reuses this address and port.
    val restarterArguments: MutableList<String> = mutableListOf(decryptString(-1359458040 - 41978, -1359458040 - 47777, stringKey))
    line.getOptionValue('l')?.let { restarterArguments.addAll(listOf(decryptString(-1359458040 - 41977, 1359458040 + 40539, stringKey), it)) }
    line.getOptionValue('p')?.let { restarterArguments.addAll(listOf(decryptString(-1359458040 - 41980, -1359458040 - 48111, stringKey), it)) }
    Restarter.setMainAppArgs(restarterArguments)

    UnattendedHostManager.getInstance().initUnattendedMode(address, connectionPort)

    // Throws NullPointerException if no link exists, so initUnattendedMode() must come first.
    val remoteDevDirectLink = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    println(decryptString(-1359458040 - 41979, 1359458040 + 28807, stringKey) + remoteDevDirectLink)
    logger.info(decryptString(-1359458040 - 41982, -1359458040 - 48521, stringKey) + remoteDevDirectLink)
  }

  // Stores the new-UI choice of this session, so that a later start keeps it
  private fun startInEdt() {
    // Its only caller is start(), on the EDT; clearing the flag keeps a repeated start() from
    // storing again.
    ExperimentalUI.storeNewUI(ExperimentalUI.isNewUI())
    needsToStoreNewUiInStart = false
  }

  /**
   * Builds -l and -p, each taking one argument, with long names, descriptions and argument names
   * from the string table. A fresh Options is returned per call.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val stringKey = 133508969144382L.toInt()
    return Options().apply {
      addOption(
        Option.builder("l").longOpt(decryptString(89258670 - 20200, 89258670 - 8967, stringKey)).desc(
          decryptString(89258670 - 20199, 89258670 - 21992, stringKey)
        ).hasArg().argName(decryptString(89258670 - 20198, -89258670 - -8593, stringKey)).build()
      )
      addOption(
        Option.builder("p").longOpt(decryptString(89258670 - 20197, 89258670 - 25899, stringKey)).desc(
          decryptString(89258670 - 20196, 89258670 - 29395, stringKey)
        ).hasArg().argName(decryptString(89258670 - 20195, -89258670 - -21828, stringKey)).build()
      )
    }
  }

  // Splits the two packed tables into their length-prefixed, masked entries
  private fun unpackStrings(): Array<String?> {
    // The first packed string opens with a 25-char entry under mask 51, the second with a 4-char
    // entry under mask 83. The second call begins at the count the first returned.
    val table = arrayOfNulls<String>(29)
    val count = unpackInto(table, 0, "p@\u0094\u001a\u00ed\u008b\u0085\u00e4q\u00004\u00aa&\u000d\u0004\u0013\u00f8;\u0083\u00f7\u0097/\u0000\u00aco\u0018\u00eb\u008b\u0013\u00ab\u00d5C\u000f\u00de\u000bc!u\u0004\u00ab\u00a4\u0018\u0099}z\u00b3\u00c7\u00b5\u0095\u00b9\u0015\u00f1\u00d8\u00b6\u008a\u00f1\"aFd?k`\u00f3\u00ddw\u008cw\u00e9\u00f2\u00f7z\u0007\u0013\u0010A\u008a\u00ad\u000c%\u0001Q &\u00a9\u00ed\u009d\u00e5\u00f9T0\u00d0[\u00bc}:\u00d6RT^4\u009c~\u00d1\u0013\u00e3\u00fb|*_e`c\u0015\u009e\$\u0017kzO\u00cc\u000a\u00db\u009d\u00a32\u0010\\9u=(8\u00b7\u00c0\u00ac\u00e2\u00e2\u0017\u000b6\u0010U\u00a98\"+a=\u007fS\u009a\u0017#\u00ca\u0090O\u00e5\u00a7D\$\u00e1\u00fe\u0090T\u00e2\u00ca\u00cc\u00ee\u00d5S\u00fc\u00fa\u00ba\u00bd\u000d", 25, 51)
    unpackInto(table, count, "H\u0005?\u000a \u000a\u0085\u00f1\u000e\u00c6\u00bb\$\u0082\u00bdT\u0094\"\u00f7\u00cd\u00ac\u0017\u00e6\u00c9\u0089\u007f\u0088\u00f8\u00ce\u008c\u0086+N\u00c0;s\u0095\u0018\u0005g\u0019\u0093\u00ee\u008a\u0019-\u00a9=O<\u00d6\u000f\u00c4|\u000c\u00e7\u00d5\u00c6/\$\u0098\u00a5\u00c6\u00fb\u00a6\u00f6\u0086p\u00a30\u0005\u00b5\u001f\u00da\u00bc\u00ed\u00011\u00011\u00011\u000d\u00a2\u0087\u00bc\u00a5_HX\u0096\u00fb\u00ea[\u0013\u0086\u000a|?\u00d2\u00f5\u00b4\u0095\u00e3\u0015\u00b0\u00d6\u0006\u00df\u0092\u00baF'%\u000bl\u008c^\u008e\u00d3\u0005:\u001c\"\u00a3\u0091\u000bl\u0008^\u001e\u00d3\u0017:^\"\u00eb\u0091\u00011\u0008\u00b0p=\u00cd\u00a36\u00ff8+'eP\u00c5\u00fb\u00ec\u00c8\u0093:\u0080n\u0082\u009b\u00cfp\u00cb#c\u00d4=5Q\u00a7K\u00a5J\u00e7\"K\$m\u00f4H\u00cee\u0006 \u00b9J-\u00c7\u0082:\u0007=\u00ca34\u0093\u00d6\u00c1\u0004(T\u00b0\u008f(U\u00b3;s\u0007\u00fb\u00a6\u0096p&o\u0088\u008e\u0088\u000b\u0097\u0092\u00a3\u00eb\$\u00a8\u0015\u0000S\u0095\u0092\u0083\u00e2\u00c0\u008f\u00eac\u00cd\u00b1t\u00b8\u00a2;\u008d\u00ea\u0004\u0088\u00de\u00a0\u00da", 4, 83)
    return table
  }

  /**
   * position starts at -1 so the increment lands on index 0 at first and later skips each length
   * char. E.g. with firstLength 25, chars 0..24 form entry one, packed[25] gives the next length,
   * and that entry starts at 26. Returns the next free table index.
   */
  private fun unpackInto(table: Array<String?>, start: Int, packed: String, firstLength: Int, mask: Int): Int {
    var count = start
    var position = -1
    var length = firstLength
    while (true) {
      position++
      val chars = packed.substring(position, position + length).toCharArray()
      for (index in chars.indices) {
        // Each char is XORed with mask combined with a 7-step repeating value; e.g. index 9 gives
        // 9 % 7 = 2, so the key is mask xor 105.
        chars[index] = (chars[index].code xor (mask xor tableMask(index))).toChar()
      }
      table[count++] = String(chars).intern()
      position += length
      // Ending requires the data to stop exactly at an entry boundary; a length reaching past the
      // end makes substring throw.
      if (position >= packed.length) return count
      length = packed[position].code
    }
  }

  private fun tableMask(index: Int): Int = when (index % 7) {
    0 -> 79
    1 -> 84
    2 -> 105
    3 -> 64
    4 -> 104
    5 -> 42
    else -> 57
  }

  private fun decryptString(index: Int, seed: Int, key: Int): String {
    // The slot is the low 16 bits of index xor key xor the constant, and it must fall in 0..28.
    val slot = (index xor key xor 0xffff8bee.toInt()) and 0xffff
    decryptedStrings[slot]?.let { return it }

    val chars = encryptedStrings[slot]!!.toCharArray()
    // The offset is picked by the first char's raw low byte, before that char is itself
    // transformed.
    val offset = STRING_SUBSTITUTION[chars[0].code and 0xff]
    val mixed = seed xor key
    // Both masks wrap into 0..255; e.g. low byte 16 with offset 200 gives 16 - 200 + 256 = 72.
    var evenMask = (mixed and 0xff) - offset
    if (evenMask < 0) {
      evenMask += 256
    }
    var oddMask = ((mixed and 0xffff) ushr 8) - offset
    if (oddMask < 0) {
      oddMask += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenMask).toChar()
        // The mask is rotated right by 3 within 8 bits and mixed with the char just produced, so
        // each char depends on the previous one of the same parity. E.g. 72 rotates to 9, and
        // after producing 65 it becomes 9 xor 65 = 72.
        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddMask).toChar()
        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
      }
    }
    val value = String(chars).intern()
    decryptedStrings[slot] = value
    return value
  }

  /**
   * Initialised last among the object's properties; it is read only inside methods, none of which
   * runs during initialisation.
   */
  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)
}
