/*
 * Describes the plugin's Android components as static data for the runtime's manifest interface:
 * the application class, package and theme, plus tables of activities, services, broadcast
 * receivers and content providers. The entries cover the plugin's own classes together with those
 * of the androidx, payment and Play libraries it bundles. Each getter returns its static field
 * directly, so the class holds no per-instance state and every instance reports the same data.
 */
package com.taptap.shadow.core.manifest_parser;

import com.taptap.payment.R;

/**
 * The interface is written fully qualified because it has the same simple name as this class, and
 * an unqualified name would refer to the class itself.
 */
public class PluginManifest implements com.taptap.shadow.core.runtime.PluginManifest {

    /**
     * Both provider authorities below begin with this package name.
     */
    private static final String applicationPackageName   = "com.taptap.payment";
    private static final String applicationClassName     = "com.taptap.payment.container.Application";
    /**
     * getApplicationTheme returns this value unchanged. Unlike most activity entries, it names no
     * style resource.
     */
    private static final int    applicationTheme         = 0;
    /**
     * Handed to the runtime only as a class name string, so the compiler does not check that the
     * class exists.
     */
    private static final String appComponentFactory      = "androidx.core.app.CoreComponentFactory";

    /**
     * Class names are plain strings, so renaming or removing an activity class is not caught at
     * build time. The style and string references are checked, because they come from the plugin's
     * R class or a library's R class and a missing resource fails the build. Some entries pass 0
     * where the others give a resource id.
     */
    private static final ActivityInfo[] activities = {
        new ActivityInfo("com.taptap.payment.sdk.activity.OrderActivity", R.style.Theme_International, R.string.activity_order_title, null, 0, 0),
        new ActivityInfo("com.taptap.payment.sdk.activity.PaymentActivity", R.style.Theme_International, R.string.page_purchase_title, null, 0, 0),
        new ActivityInfo("com.taptap.payment.sdk.payments.BraintreeActivity", R.style.WindowStyle_Translucent_Fullscreen, 0, null, 1073754111, 0),
        new ActivityInfo("com.taptap.payment.sdk.payments.BraintreeWebActivity", R.style.Theme_International, 0, null, 0, 0),
        new ActivityInfo("com.taptap.payment.sdk.payments.StripeActivity", R.style.WindowStyle_Translucent_Fullscreen, 0, null, 1073754111, 0),
        new ActivityInfo("com.taptap.payment.sdk.payments.AlipayActivity", R.style.WindowStyle_Translucent_Fullscreen, 0, null, 1073754111, 0),
        new ActivityInfo("com.stripe.android.paymentsheet.PaymentSheetActivity", com.stripe.android.R.style.StripePaymentSheetDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.paymentsheet.PaymentOptionsActivity", com.stripe.android.R.style.StripePaymentSheetDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.link.LinkActivity", 0, R.string.link, null, 0, 0),
        new ActivityInfo("com.stripe.android.view.AddPaymentMethodActivity", com.stripe.android.R.style.StripeDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.view.PaymentMethodsActivity", com.stripe.android.R.style.StripeDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.view.PaymentFlowActivity", com.stripe.android.R.style.StripeDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.view.PaymentAuthWebViewActivity", com.stripe.android.R.style.StripeDefaultTheme, 0, null, 0, 16),
        new ActivityInfo("com.stripe.android.view.PaymentRelayActivity", com.stripe.android.R.style.StripeTransparentTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.payments.StripeBrowserLauncherActivity", com.stripe.android.R.style.StripeTransparentTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.payments.StripeBrowserProxyReturnActivity", com.stripe.android.R.style.StripeTransparentTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.payments.core.authentication.threeds2.Stripe3ds2TransactionActivity", com.stripe.android.R.style.StripeDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.googlepaylauncher.StripeGooglePayActivity", com.stripe.android.R.style.StripeGooglePayDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.googlepaylauncher.GooglePayLauncherActivity", com.stripe.android.R.style.StripeGooglePayDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncherActivity", com.stripe.android.R.style.StripeGooglePayDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.payments.paymentlauncher.PaymentLauncherConfirmationActivity", com.stripe.android.R.style.PayLauncherDefaultTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.payments.bankaccount.ui.CollectBankAccountActivity", com.stripe.android.R.style.StripeTransparentTheme, 0, null, 0, 0),
        new ActivityInfo("com.stripe.android.stripe3ds2.views.ChallengeActivity", com.stripe.android.R.style.Stripe3DS2Theme, 0, null, 0, 0),
        new ActivityInfo("com.braintreepayments.api.BraintreeDeepLinkActivity", 0, 0, null, 0, 0),
        new ActivityInfo("com.google.android.gms.common.api.GoogleApiActivity", 16973840, 0, null, 0, 0),
        new ActivityInfo("com.google.android.play.core.missingsplits.PlayCoreMissingSplitsActivity", 0, 0, null, 0, 0),
        new ActivityInfo("com.google.android.play.core.common.PlayCoreDialogWrapperActivity", R.style.Theme_PlayCore_Transparent, 0, null, 0, 0)
    };

    /**
     * Each service is given by class name alone. The list mixes the plugin's own services with
     * androidx WorkManager, Room multi-instance invalidation and Play asset-pack services.
     */
    private static final ServiceInfo[] services = {
        new ServiceInfo("com.taptap.payment.container.MainService"),
        new ServiceInfo("com.taptap.payment.sdk.service.TapSDKService"),
        new ServiceInfo("androidx.work.impl.background.systemalarm.SystemAlarmService"),
        new ServiceInfo("androidx.work.impl.background.systemjob.SystemJobService"),
        new ServiceInfo("androidx.work.impl.foreground.SystemForegroundService"),
        new ServiceInfo("androidx.room.MultiInstanceInvalidationService"),
        new ServiceInfo("com.google.android.play.core.assetpacks.AssetPackExtractionService"),
        new ServiceInfo("com.google.android.play.core.assetpacks.ExtractionForegroundService")
    };

    /**
     * Each receiver pairs a class name with the intent action strings it answers to. The first
     * entry passes null instead of an array, so code that reads these actions has to handle null
     * as well as a list.
     */
    private static final ReceiverInfo[] receivers = {
        new ReceiverInfo("androidx.work.impl.utils.ForceStopRunnable$BroadcastReceiver", null),
        new ReceiverInfo("androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryChargingProxy", new String[]{ "android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.ACTION_POWER_DISCONNECTED" }),
        new ReceiverInfo("androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryNotLowProxy", new String[]{ "android.intent.action.BATTERY_OKAY", "android.intent.action.BATTERY_LOW" }),
        new ReceiverInfo("androidx.work.impl.background.systemalarm.ConstraintProxy$StorageNotLowProxy", new String[]{ "android.intent.action.DEVICE_STORAGE_LOW", "android.intent.action.DEVICE_STORAGE_OK" }),
        new ReceiverInfo("androidx.work.impl.background.systemalarm.ConstraintProxy$NetworkStateProxy", new String[]{ "android.net.conn.CONNECTIVITY_CHANGE" }),
        new ReceiverInfo("androidx.work.impl.background.systemalarm.RescheduleReceiver", new String[]{ "android.intent.action.BOOT_COMPLETED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED" }),
        new ReceiverInfo("androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver", new String[]{ "androidx.work.impl.background.systemalarm.UpdateProxies" }),
        new ReceiverInfo("androidx.work.impl.diagnostics.DiagnosticsReceiver", new String[]{ "androidx.work.diagnostics.REQUEST_DIAGNOSTICS" }),
        new ReceiverInfo("androidx.profileinstaller.ProfileInstallReceiver", new String[]{ "androidx.profileinstaller.action.INSTALL_PROFILE" })
    };

    /**
     * Each provider gives its class name, its authority string and a boolean, which is false for
     * both entries. On Android an authority must be unique on the device, and both here begin with
     * the plugin's package name.
     */
    private static final ProviderInfo[] providers = {
        new ProviderInfo("com.taptap.payment.container.MainProvider", "com.taptap.payment.main_provider", false),
        new ProviderInfo("androidx.startup.InitializationProvider", "com.taptap.payment.androidx-startup", false)
    };

    @Override
    public final String getApplicationPackageName() {
        // Returns the constant itself. Like the other getters it is final, so a subclass cannot
        // report different values.
        return applicationPackageName;
    }

    @Override
    public final String getApplicationClassName() {
        return applicationClassName;
    }

    @Override
    public final int getApplicationTheme() {
        return applicationTheme;
    }

    @Override
    public final String getAppComponentFactory() {
        return appComponentFactory;
    }

    @Override
    public final ActivityInfo[] getActivities() {
        // Returns the shared static array, not a copy, so a caller that writes into it changes
        // what every later call and every instance sees. The same holds for the service, receiver
        // and provider getters.
        return activities;
    }

    @Override
    public final ServiceInfo[] getServices() {
        // Same shared-array rule as getActivities.
        return services;
    }

    @Override
    public final ReceiverInfo[] getReceivers() {
        // Same shared-array rule, and an entry's action array may be null.
        return receivers;
    }

    @Override
    public final ProviderInfo[] getProviders() {
        // Same shared-array rule as the other component getters.
        return providers;
    }
}
