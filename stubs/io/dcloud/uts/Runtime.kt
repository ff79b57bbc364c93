// Stand-in of the host app runtime's UTS library (served by no registry): only the members that
// this project calls. Numbers follow the runtime's rule that every number is a double.
package io.dcloud.uts

object Math {
  fun floor(value: Number): Number = kotlin.math.floor(value.toDouble())
}

object UTSNumber {
  fun from(value: Number): Number = value.toDouble()
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

object console {
  fun log(vararg args: Any?) {
    println(args.joinToString(" "))
  }
}

/** A JS function handed to native code by the host; fnJS may hold a native wrapper of it. */
abstract class UTSCallback {
  var fnJS: Any? = null

  abstract fun invoke(vararg args: Any?)
}
