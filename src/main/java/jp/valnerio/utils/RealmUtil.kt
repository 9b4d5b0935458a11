/*
 * Migrates a user ID and an agreement timestamp out of the binary file library.bb_db into the
 * settings DAOs, then deletes the file. It finds the API key by raw byte search and walks backward
 * to header markers of four 0x41 bytes. It then follows 16-bit little-endian offsets between
 * records and reads 64-bit little-endian values. If the file is absent, only the flag is saved; if
 * any lookup fails, false is returned and the file is kept.
 */
package jp.valnerio.utils

import android.content.Context
import java.io.File
import jp.valnerio.dao.BbSettingsDao
import jp.valnerio.dao.UserStatusDao
import jp.valnerio.enumurate.Authorized

/**
 * REALM→独自DBへの移行
 */
class RealmUtil {

    companion object {
        const val TAG = "RealmUtil"

        /**
         * REALMのデータを移行
         */
        fun migrateRealmData(context: Context, apiKey: String): Boolean {
            LogUtil.d(TAG, "migrateRealmData")
            // APIキーがない場合、処理しない
            if (apiKey.isEmpty()) return false

            val realmFile = File(context.filesDir, "library.bb_db")
            // DBファイルがない場合、初期化済みのみ設定する
            if (!realmFile.exists()) {
                LogUtil.d(TAG, "ファイルが存在しない")
                // ライブラリ初期化済みを設定
                val bbSettingsDao = BbSettingsDao.getInstance()
                // Passes null for every other setting and true for the last one, the same flag the
                // successful path sets.
                bbSettingsDao.setBbSettings(null, null, null, null, null, true)

                return true
            }

            val ba = realmFile.readBytes()
            LogUtil.d(TAG, "読み込みバイト数: " + ba.size)

            // APIキー参照のヘッダのインデックス
            val idxHeaderRef1 = getRefApiKeyHeader(ba, apiKey)
            LogUtil.d(TAG, "idxHeaderRef1: " + idxHeaderRef1)
            if (idxHeaderRef1 == -1) return false

            // 参照元のインデックスとそのヘッダのインデックス
            val idxRef = findRef(ba, idxHeaderRef1)
            // If findRef finds nothing it returns -1, and findHeader(-1) also returns -1 because
            // its loop needs a positive index, so the check below covers both lookups.
            val idxHeaderRef2 = findHeader(ba, idxRef)
            LogUtil.d(TAG, "idxHeaderRef2: " + idxHeaderRef2)
            if (idxHeaderRef2 == -1) return false

            // The two 16-bit fields after the reference hold absolute offsets of the agreement and
            // user-ID headers. Masking with 0xffff removes the Short's sign, so bytes 0x10 0x82
            // give 0x8210 = 33296 rather than a negative number.
            val idxAgreementHeader = readUShort(ba, idxRef + 2).toInt() and 0xffff
            val idxUserIdHeader = readUShort(ba, idxRef + 4).toInt() and 0xffff
            LogUtil.d(TAG, "idxAgreementHeader: " + idxAgreementHeader)
            LogUtil.d(TAG, "idxUserIdHeader: " + idxUserIdHeader)

            var agreementTimestamp = 0L
            if (isValidLongValue(ba, idxAgreementHeader)) {
                agreementTimestamp = readULong(ba, idxAgreementHeader + 8)
            }
            LogUtil.d(TAG, "agreementTimestamp: " + agreementTimestamp.toULong().toString())

            var userId = 0L
            if (isValidLongValue(ba, idxUserIdHeader)) {
                userId = readULong(ba, idxUserIdHeader + 8)
            }
            LogUtil.d(TAG, "userId: " + userId.toULong().toString())

            // 設定を保存
            val bbSettingsDao = BbSettingsDao.getInstance()
            bbSettingsDao.setBbSettings(userId, null, agreementTimestamp, null, null, true)

            // 契約済みを設定
            if (agreementTimestamp > 0) {
                // Only a positive timestamp sets AUTHORIZED. A value with its top bit set reads as
                // a negative Long and is skipped.
                val userStatusDao = UserStatusDao.getInstance()
                userStatusDao.setUserStatus(
                    authorized = Authorized.AUTHORIZED
                )
            }

            // データファイルを削除
            realmFile.delete()

            // The file is deleted only on this path, and the result of delete is ignored, so true
            // is returned even if removal fails.
            return true
        }

        /**
         * 文字列のバイナリを検索
         */
        private fun findText(
            ba: ByteArray,
            offset: Int,
            text: String
        ): Int {
            // Compares each char's code truncated to one byte, so the key is matched one byte per
            // char. Start positions run from offset to ba.size - text.length - 1, and the first
            // match or -1 is returned.
            LogUtil.d(TAG, "findText ba:" + ba.size + " offset:" + offset + " text:" + text.length)
            var i = offset
            while (i < ba.size - text.length) {

                var isEqualText = true
                for (j in 0 until text.length) {
                    if (ba[i + j] != text[j].code.toByte()) {
                        isEqualText = false
                        break
                    }
                }

                if (isEqualText) return i

                i++
            }
            return -1
        }

        /**
         * 参照先のバイナリを検索
         */
        private fun findRef(
            ba: ByteArray,
            offset: Int
        ): Int {
            // 参照先を指すアドレス
            val byte1 = (offset % 256).toByte()
            // The two bytes are the low 16 bits of offset in little-endian order; for example,
            // offset 4660 (0x1234) gives byte1 0x34 and byte2 0x12.
            val byte2 = ((offset shr 8) % 256).toByte()
            LogUtil.d(TAG, String.format("offset:%d byte1:%02x byte2:%02x", offset, byte1, byte2))
            // Returns the first position holding that byte pair whose enclosing header, found by
            // walking back, has 0x45 at header + 4, or -1 if none does.
            for (i in 0..ba.size - 3) {
                if ( (ba[i] == byte1) && (ba[i + 1] == byte2) ) {
                    val idxHeader = findHeader(ba, i)
                    LogUtil.d(TAG, "idxHeader:" + idxHeader)

                    LogUtil.d(TAG, String.format("flags: %02x", ba[idxHeader + 4] ))
                    if (idxHeader != -1 && ba[idxHeader + 4] == 0x45.toByte()) {
                        return i
                    }
                }
            }
            return -1
        }

        /**
         * バイナリ内のヘッダを検索
         */
        private fun findHeader(
            ba: ByteArray,
            offset: Int
        ): Int {
            // Walks backward from offset looking for four consecutive 0x41 bytes; for a run ending
            // at i + j it returns i + j - 3, the run's first byte. Returns -1 when the walk reaches index
            // 0.
            var i = offset
            while (i > 0) {

                for (j in 0 until 4) {
                    if (ba[i + j] == 65.toByte() && ba[i + j - 1] == 65.toByte() && ba[i + j - 2] == 65.toByte() && ba[i + j - 3] == 65.toByte()) {
                        return i + j - 3
                    }
                }

                i--
            }
            return -1
        }

        /**
         * APIキーの参照先のヘッダのインデックスを取得
         */
        private fun getRefApiKeyHeader(ba: ByteArray, apiKey: String): Int {
            // APIキーを検索
            var idxApiKey = 0
            // For each hit of the key, the chain runs from the hit to its header, to the record
            // referencing that header, and to that record's header. The first hit whose chain
            // resolves wins, and -1 means no hit resolved.
            var idxRefHeader = -1
            while (true) {
                idxApiKey = findText(ba, idxApiKey, apiKey)
                LogUtil.d(TAG, "idxApiKey: " + idxApiKey)
                if (idxApiKey == -1) break

                // カラムヘッダを検索
                val idxHeaderApiKey = findHeader(ba, idxApiKey)
                LogUtil.d(TAG, "idxHeaderApiKey: " + idxHeaderApiKey)
                if (idxHeaderApiKey != -1) {
                    val idxRef = findRef(ba, idxHeaderApiKey)
                    idxRefHeader = findHeader(ba, idxRef)
                    LogUtil.d(TAG, "idxRefHeader: " + idxRefHeader)
                    if (idxRefHeader != -1) break
                }
                // The next search starts 32 bytes past this hit, so further hits closer than that
                // are skipped.
                idxApiKey += 32
            }
            return idxRefHeader
        }

        private fun isValidLongValue(
            ba: ByteArray,
            offset: Int
        ): Boolean {
            // Requires 16 bytes from offset and a header of four 0x41 bytes followed by byte 7;
            // migrateRealmData then reads the value at offset + 8.
            if (ba.size <= offset + 15) return false
            return (ba[offset] == 0x41.toByte() && ba[offset + 1] == 0x41.toByte() && ba[offset + 2] == 0x41.toByte() && ba[offset + 3] == 0x41.toByte() && ba[offset + 4] == 7.toByte())
        }

        private fun readULong(
            ba: ByteArray,
            offset: Int
        ): Long {
            // Returns 0 when fewer than 8 bytes remain. Otherwise it assembles the bytes
            // little-endian, widening each through toUByte so that no sign bits spill into higher
            // bytes.
            if (ba.size <= offset + 7) return 0
            LogUtil.d(
                TAG, String.format(
                    "readLong %02x%02x%02x%02x %02x%02x%02x%02x",
                    ba[offset + 7], ba[offset + 6], ba[offset + 5], ba[offset + 4],
                    ba[offset + 3], ba[offset + 2], ba[offset + 1], ba[offset]
                )
            )

            // 1バイト分ずつ左へシフトし格納
            return (ba[offset + 7].toUByte().toLong() shl (8 * 7)) +
                    (ba[offset + 6].toUByte().toLong() shl (8 * 6)) +
                    (ba[offset + 5].toUByte().toLong() shl (8 * 5)) +
                    (ba[offset + 4].toUByte().toLong() shl (8 * 4)) +
                    (ba[offset + 3].toUByte().toLong() shl (8 * 3)) +
                    (ba[offset + 2].toUByte().toLong() shl (8 * 2)) +
                    (ba[offset + 1].toUByte().toLong() shl (8 * 1)) +
                    ba[offset + 0].toUByte().toLong()
        }

        private fun readUShort(
            ba: ByteArray,
            offset: Int
        ): Short {
            // Returns 0 when fewer than 2 bytes remain. The little-endian value is built as an Int
            // and narrowed to Short, so values above 0x7fff come back negative until the caller
            // masks them.
            if (ba.size <= offset + 1) return 0
            LogUtil.d(
                TAG, String.format(
                    "readUShort %02x%02x",
                    ba[offset + 1], ba[offset + 0]
                )
            )

            // 1バイト分ずつ左へシフトし格納
            val i = (ba[offset + 1].toUByte().toInt() shl 8) +
                    ba[offset + 0].toUByte().toInt()

            return i.toShort()
        }


    }
}
