/*
 * Kotlin builder DSLs for the QuickCapabilities protobuf message and its nested Android and Ios
 * messages. Each entry point wraps a protobuf builder in a Dsl through _create, runs the caller's
 * block against it, then calls _build to get an immutable message. quickCapabilities starts from
 * an empty builder, and each copy starts from the receiver's toBuilder(). The orNull properties
 * let callers tell an unset field apart from a default one.
 */
package quasavel.v1

import quasavel.v1.InitializationRequestOuterClass.QuickCapabilities
import quasavel.v1.InitializationRequestOuterClass.QuickCapabilitiesOrBuilder

/**
 * The inline body can call the internal _create and _build only because both are marked
 * PublishedApi.
 */
@kotlin.jvm.JvmName("-initializequickCapabilities")
public inline fun quickCapabilities(block: QuickCapabilitiesKt.Dsl.() -> Unit): QuickCapabilities =
  QuickCapabilitiesKt.Dsl._create(QuickCapabilities.newBuilder()).apply { block() }._build()

/**
 * Protobuf type `quasavel.v1.QuickCapabilities`
 */
public object QuickCapabilitiesKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: QuickCapabilities.Builder
  ) {
    public companion object {
      /**
       * JvmSynthetic hides this factory from Java callers, so Java code builds the message through
       * the plain protobuf builder instead.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: QuickCapabilities.Builder): Dsl = Dsl(builder)
    }

    /**
     * Turns the builder's current state into an immutable message, so edits made after this call
     * are not part of the result.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): QuickCapabilities = _builder.build()

    /**
     * `.quasavel.v1.QuickCapabilities.Android android`
     */
    public var android: QuickCapabilities.Android
      /**
       * When android is unset, the getter returns the default Android instance rather than null,
       * so use hasAndroid to tell the two cases apart.
       */
      @JvmName("getAndroid")
      get() = _builder.getAndroid()
      @JvmName("setAndroid")
      set(value) {
        _builder.setAndroid(value)
      }
    /**
     * `.quasavel.v1.QuickCapabilities.Android android`
     */
    public fun clearAndroid() {
      // After this call hasAndroid returns false and the getter yields the default instance again.
      _builder.clearAndroid()
    }
    /**
     * `.quasavel.v1.QuickCapabilities.Android android`
     * @return Whether the android field is set.
     */
    public fun hasAndroid(): kotlin.Boolean {
      return _builder.hasAndroid()
    }

    /**
     * `.quasavel.v1.QuickCapabilities.Ios ios`
     */
    public var ios: QuickCapabilities.Ios
      @JvmName("getIos")
      get() = _builder.getIos()
      @JvmName("setIos")
      set(value) {
        _builder.setIos(value)
      }
    /**
     * `.quasavel.v1.QuickCapabilities.Ios ios`
     */
    public fun clearIos() {
      _builder.clearIos()
    }
    /**
     * `.quasavel.v1.QuickCapabilities.Ios ios`
     * @return Whether the ios field is set.
     */
    public fun hasIos(): kotlin.Boolean {
      return _builder.hasIos()
    }
  }

  // This Dsl exposes only creation and building, with no field accessors, so a block given to
  // Android.copy cannot change any field.
  public object AndroidKt {
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    @com.google.protobuf.kotlin.ProtoDslMarker
    public class Dsl private constructor(
      private val _builder: QuickCapabilities.Android.Builder
    ) {
      public companion object {
        @kotlin.jvm.JvmSynthetic
        @kotlin.PublishedApi
        internal fun _create(builder: QuickCapabilities.Android.Builder): Dsl = Dsl(builder)
      }

      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _build(): QuickCapabilities.Android = _builder.build()
    }
  }

  public object IosKt {
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    @com.google.protobuf.kotlin.ProtoDslMarker
    public class Dsl private constructor(
      private val _builder: QuickCapabilities.Ios.Builder
    ) {
      public companion object {
        @kotlin.jvm.JvmSynthetic
        @kotlin.PublishedApi
        internal fun _create(builder: QuickCapabilities.Ios.Builder): Dsl = Dsl(builder)
      }

      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _build(): QuickCapabilities.Ios = _builder.build()
    }
  }
}

/**
 * The receiver is left unchanged, and any field the block does not touch keeps its value from the
 * receiver.
 */
@kotlin.jvm.JvmSynthetic
public inline fun QuickCapabilities.copy(block: QuickCapabilitiesKt.Dsl.() -> Unit): QuickCapabilities =
  QuickCapabilitiesKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Returns null for an unset field, unlike getAndroid, which returns the default instance.
 */
public val QuickCapabilitiesOrBuilder.androidOrNull: QuickCapabilities.Android?
  get() = if (hasAndroid()) getAndroid() else null

public val QuickCapabilitiesOrBuilder.iosOrNull: QuickCapabilities.Ios?
  get() = if (hasIos()) getIos() else null

@kotlin.jvm.JvmSynthetic
public inline fun QuickCapabilities.Android.copy(block: QuickCapabilitiesKt.AndroidKt.Dsl.() -> Unit): QuickCapabilities.Android =
  QuickCapabilitiesKt.AndroidKt.Dsl._create(this.toBuilder()).apply { block() }._build()

/**
 * Like Android.copy, this Dsl has no setters, so the result carries the same field values as the
 * receiver.
 */
@kotlin.jvm.JvmSynthetic
public inline fun QuickCapabilities.Ios.copy(block: QuickCapabilitiesKt.IosKt.Dsl.() -> Unit): QuickCapabilities.Ios =
  QuickCapabilitiesKt.IosKt.Dsl._create(this.toBuilder()).apply { block() }._build()
