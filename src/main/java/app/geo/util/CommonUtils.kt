/*
 * Groups helpers that keep call sites short. They concatenate prefixes, numbers and suffixes, fill
 * maps and sets, read a cursor column and write to Logger2. Several helpers first run Intrinsics
 * null checks, which throw on null, and then pass a LogEntry of three strings to i2_2.c. The
 * cast-error helpers read an element and then return a new ClassCastException instead of throwing
 * it. The object holds no fields.
 */
package app.geo.util

import android.database.Cursor
import callback.Callback
import client.Result
import client.TaskClient
import com.google.android.gms.internal.measurement.i2_2
import java.util.Collections
import kotlin.jvm.internal.Intrinsics
import log.LogEntry
import request.Request
import tasks.Task
import tools.Check
import tools.Logger2

/** 通用工具，将各种常用操作抽取成静态方法 */
object CommonUtils {
    /**
     * checkNotNullParameter throws, naming parameterName, when value is null, so i2_2.c is reached
     * only with a non-null value.
     */
    fun submitRequest(value: String?, parameterName: String, first: String, second: String, third: String) {
        // 校验参数后提交条目
        Intrinsics.checkNotNullParameter(value, parameterName)
        i2_2.c(LogEntry(first, second, third))
    }


    /**
     * Existing entries under either key are overwritten, and if both keys are equal the second
     * value wins.
     */
    fun putPair(hashMap: HashMap<String, Any?>, firstKey: String, firstValue: Int?, secondValue: Int, secondKey: String)
        // 向 hashMap 中放入两对键值
        = hashMap.let {  it[firstKey] = firstValue
                         it[secondKey] = secondValue }


    /**
     * The set ignores duplicates, so it grows by between zero and four entries.
     */
    fun addFour(collection: java.util.HashSet<String>, first: String, second: String, third: String, fourth: String) {
        //实现集合添加操作
        collection.let{  it.add(first)
                         it.add(second)
                         it.add(third)
                         it.add(fourth) }
    }


    fun appendLog(msg: String, sText: String, tAG: String) {
        Logger2.log(tAG, StringBuilder(msg).append(sText).toString())
    }

    /**
     * Example: fields "a" (hash 97), c_StringHashCode 3 and fieldsHashCode 31 give (97 + 3) * 31 =
     * 3100; the Int arithmetic wraps on overflow.
     */
    fun combineHash(c_StringHashCode: Int, fieldsHashCode: Int, fields: String)
        // 实现内部hash使用
        = (fields.hashCode() + c_StringHashCode) * fieldsHashCode

    fun submitTask(value: String?, parameterName: String, first: String, second: String, third: String): Task {
        // 校验参数后提交条目并返回结果
        Intrinsics.checkNotNullParameter(value, parameterName)
        return i2_2.c(LogEntry(first, second, third))
    }

    /**
     * Before anything is returned, the index access throws for an index outside the list, and the
     * !! throws NullPointerException for a null element.
     */
    fun listCastError(index: Int, arrayList: ArrayList<*>): ClassCastException {
        // 读取元素后返回类型转换异常
        arrayList[index]!!
        return ClassCastException()
    }

    fun castError(value: Any): ClassCastException {
        // 返回类型转换异常
        return ClassCastException()
    }

    /**
     * next() throws when the iterator is exhausted, and !! throws on a null element.
     */
    fun iteratorCastError(iterator: Iterator<*>): ClassCastException {
        // 取下一个元素后返回类型转换异常
        iterator.next()!!
        return ClassCastException()
    }

    fun concatInt(number: Int, tag: String)
        // 实现字符串拼接，自动插入数值
        = StringBuilder(tag).append(number).toString()

    /**
     * Appends to the caller's builder, so the builder keeps the added text and the returned string
     * includes whatever it already held.
     */
    fun appendIntAndString(number: Int, sText: String, builder: StringBuilder)
        // 实现多字符串相加
        = builder.let{ it.append(sText)
                       it.append(number)
                       it.toString() }

    fun concatLong(number: Long, tag: String)
        // 实现字符串拼接，自动插入长类型数值
        = StringBuilder(tag).append(number).toString()

    fun getColumnString(cursor: Cursor, key: String, parameterName: String): String {
        // 按列名读取游标中的字符串
        val string = cursor.getString(cursor.getColumnIndexOrThrow(key))
        Intrinsics.checkNotNullExpressionValue(string, parameterName)
        return string
    }

    fun appendClassName(clazz: Class<*>, builder: StringBuilder, suffix: String)
        // 追加类名和后缀
        = builder.let{ it.append(clazz.name)
                       it.append(suffix)
                       it.toString() }

    fun concatTwo(tag: String, text: String)
        // 实现字符串常规拼接
        = tag + text

    fun concatThree(tag: String, middle: String, suffix: String)
        // 实现字符串常规拼接
        = tag + middle + suffix
    fun concatBuilder(tag: String, builder: StringBuilder)
        // 实现字符串常规拼接
        = StringBuilder(tag).append(builder).toString()


    fun simpleClassName(parameterName: String, e: Throwable?): String {
        // 返回异常的简单类名
        Intrinsics.checkNotNullParameter(e, parameterName)
        // The preceding check throws on null, so !! never fails here; the result is the simple
        // name of the runtime class, not of the declared type.
        return e!!::class.java.simpleName
    }

    fun appendChar(builder: StringBuilder, errorMap: String, sSuffix: Char)
        // 实现多字符串相加
        = builder.let{ it.append(errorMap)
                       it.append(sSuffix)
                       it.toString() }


    fun buildIntPair(number: Int, requestID: String, suffix: String)
        // 构建带数值的 StringBuilder
        = StringBuilder(requestID).append(number).append(suffix)



    fun buildLongPair(number: Long, sPrefix: String, sSuffix: String)
        // 构建带长类型数值的 StringBuilder
        = StringBuilder(sPrefix).append(number).append(sSuffix)



    fun buildStringTriple(prefix: String, requestMsg: String, suffix: String)
        // 构建拼接三个字符串的 StringBuilder
        = StringBuilder(prefix).append(requestMsg).append(suffix)



    fun buildStringQuad(prefix: String, requestMsg: String, msg: String, sSuffix: String, sSuffix2: String)
        // 构建拼接五个字符串的 StringBuilder
        = StringBuilder(prefix).append(requestMsg).append(msg).append(sSuffix).append(sSuffix2)


    fun singletonMap(klass: Class<*>, channelObj: Callback)
        // 实现map的单例化构建
        = HashMap<Class<*>, Callback>().apply { this[klass] = channelObj }


    /**
     * The map is copied first, so later changes to sObjectPools do not show through the returned
     * read-only view.
     */
    fun <K,V> unmodifiableCopy(sObjectPools: HashMap<K,V>)
        //获取不可变的map列表
        = Collections.unmodifiableMap(HashMap(sObjectPools))



    /** 用给定类构建请求并交给 TaskClient 解析 */
    fun resolveRequest( adsRequestConfig: TaskClient, clazz: Class<*> ): Result
        = adsRequestConfig.resolve(Request( clazz ))

    /**
     * Values are verified in argument order; if one call throws, the values after it are not
     * checked.
     */
    fun checkAll(first: Int, second: Int, third: Int, fourth: Int, fifth: Int) {
        // 对五个数值依次校验
        Check.verify(first)
        Check.verify(second)
        Check.verify(third)
        Check.verify(fourth)
        Check.verify(fifth)
    }

    fun logConcatInt(number: Int, prefix: String, tag: String) {
        // 实现字符串常规拼接(自动连接数值)
        Logger2.log( tag, StringBuilder(prefix).append(number).toString() )
    }


    fun putIntPairs(firstValue: Int, into: HashMap<String, Any?>, parameterName2: String, secondValue: Int, parameterName: String)
        // 向 hashMap 中放入两对键值
        = into.let{  it[parameterName2] = firstValue
                     it[parameterName] = secondValue }


    fun submitError(e: String, requestMsg: String, msg: String) {
        // Unlike submitRequest, this runs no null check before the entry is submitted.
        i2_2.c(LogEntry(e, requestMsg, msg))
    }


}
