/*
 * Ten enum constants, one per routable screen; the type carries no data or behavior.
 */
package com.torreto.app

/** The screens that PullBackApp routes between. */
enum class Screen {
    Onboarding,
    Permissions,
    Home,
    TimerConfig,
    Paywall,
    Settings,
    BugReport,
    FeatureRequest,
    CustomApps,
    Debug,
}
