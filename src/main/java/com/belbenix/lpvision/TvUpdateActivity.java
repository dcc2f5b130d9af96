package com.belbenix.lpvision;

/**
 * TV variant of the update screen that DeviceMode.route swaps in. Written in Java: a Kotlin
 * subclass makes Kotlin 2.3's backend fail on UpdateActivity's suspend default argument.
 */
public class TvUpdateActivity extends UpdateActivity {
}
