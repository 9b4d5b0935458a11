package app.compat2

import platform.SuppressedCompatBase

open class SuppressedCompat : SuppressedCompatBase {
  constructor() : super(0)

  constructor(i: Int) : super(i)

  final override fun addSuppressed(cause: Throwable, exception: Throwable) {
    // Below API level 19 the base implementation is used instead of Throwable.addSuppressed
    val sdkVersion = SdkVersionHolder.sdkVersion
    // A null SDK version falls through to Throwable.addSuppressed, as do levels 19 and above.
    if (sdkVersion != null && sdkVersion < 19) {
      super.addSuppressed(cause, exception)
      return
    }
    cause.addSuppressed(exception)
  }
}
