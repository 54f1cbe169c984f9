/*
 * Turns the app's Spanish user-facing strings into English when the saved language is English, and
 * otherwise returns them as given. The language sits under the key "language" in a private
 * preferences file and defaults to Spanish; setLanguage writes it, language reads it, and text
 * reads it on every call before looking the Spanish string up in a fixed map, falling back to the
 * Spanish text when no entry exists.
 */
package com.minotor.tuvision.owner;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class NativeText {
    /**
     * Shared by language and setLanguage, so both read and write the same file, and any other code
     * opening this name sees the same stored value.
     */
    private static final String PREFS = "mobile-preferences";
    /**
     * Keyed by the exact Spanish text callers pass, accents, ellipsis characters, punctuation and
     * spacing included, so a string that differs by one character stays in Spanish even when
     * English is selected.
     */
    private static final Map<String, String> ENGLISH;
    static {
        // Filled once when the class loads; a key put twice would keep only its later value, since
        // HashMap.put replaces it, so each Spanish string needs exactly one entry.
        Map<String, String> values = new HashMap<>();
        // Request, session, role and connection error messages.
        values.put("Solicitud no válida.", "Invalid request.");
        values.put("La sesión cambió. Inicia sesión de nuevo.", "Your session changed. Sign in again.");
        values.put("La sesión cambió. Inténtalo de nuevo.", "Your session changed. Try again.");
        values.put("Esta función requiere una cuenta de propietario o administrador.", "This feature requires an owner or administrator account.");
        values.put("Inicia sesión para continuar.", "Sign in to continue.");
        // Product names inside these strings are kept unchanged in the English values, accent
        // included.
        values.put("No se pudo conectar con Tu Visión. Comprueba tu conexión a Internet y vuelve a intentarlo.",
                "Could not connect to Tu Visión. Check your Internet connection and try again.");
        values.put("Tu Visión tardó demasiado en responder. Vuelve a intentarlo.",
                "Tu Visión took too long to respond. Try again.");
        values.put("No se pudo establecer una conexión segura con Tu Visión. Comprueba la fecha y hora del dispositivo y vuelve a intentarlo.",
                "Could not establish a secure connection to Tu Visión. Check your device date and time and try again.");
        values.put("Tu Visión no respondió como se esperaba. Vuelve a intentarlo en unos momentos.",
                "Tu Visión did not respond as expected. Try again in a moment.");
        values.put("No se pudo completar la solicitud. Vuelve a intentarlo.",
                "Could not complete the request. Try again.");
        values.put("Espera a que Android termine de instalar la actualización antes de abrir un canal.",
                "Wait for Android to finish installing the update before opening a channel.");
        // Messages for copying account details.
        values.put("Acceso de Tu Visión", "Tu Visión account details");
        values.put("Acceso copiado", "Account details copied");
        // The two spaces after the angle mark belong to both key and value, so callers must pass
        // them exactly.
        values.put("‹  Canales", "‹  Channels");
        values.put("Tu Visión • En vivo", "Tu Visión • Live");
        // Player controls and channel playback messages, from opening and buffering to timeouts,
        // audio loss, session end and stream end.
        values.put("Pausar", "Pause");
        values.put("Continuar", "Resume");
        values.put("Reintentar", "Retry");
        values.put("Este canal tarda demasiado en responder. Puedes reintentar o elegir otro canal.",
                "This channel is taking too long to respond. Retry or choose another channel.");
        values.put("Reproducción pausada por otra aplicación. Pulsa Reintentar para continuar.",
                "Playback was paused by another app. Select Retry to continue.");
        values.put("Tu sesión terminó. Vuelve a Canales e inicia sesión de nuevo.",
                "Your session ended. Return to Channels and sign in again.");
        values.put("Abriendo canal…", "Opening channel…");
        values.put("No se pudo abrir el canal. Revisa tu conexión y vuelve a intentarlo.",
                "Could not open the channel. Check your connection and try again.");
        values.put("Otra aplicación está usando el audio. Pulsa Reintentar cuando termines.",
                "Another app is using audio. Select Retry when you are finished.");
        values.put("Cargando señal…", "Buffering…");
        values.put("La señal no está disponible o no es compatible con este teléfono. Prueba otro canal o reintenta.",
                "The stream is unavailable or unsupported on this phone. Try another channel or retry.");
        values.put("La transmisión terminó. Puedes volver a abrir el canal.",
                "The stream ended. You can reopen the channel.");
        // This key and the one two entries below share their first sentence and differ only in the
        // second, so each keeps its own English text.
        values.put("No se pudo verificar tu acceso. Revisa Internet y vuelve a intentarlo.",
                "Could not verify your access. Check your Internet connection and try again.");
        values.put("Tu cuenta o este canal ya no tienen acceso. Contacta al propietario.",
                "Your account or this channel no longer has access. Contact the owner.");
        values.put("No se pudo verificar tu acceso. Vuelve a intentarlo en unos momentos.",
                "Could not verify your access. Try again in a moment.");
        // Update flow messages: checking for versions, install permission, download and
        // verification, preparing, installing, Android confirmation and the retry prompts after
        // failures.
        values.put("Busca nuevas versiones de Tu Visión.", "Check for new versions of Tu Visión.");
        values.put("Confirma en los ajustes de Android que Tu Visión Móvil puede instalar sus actualizaciones.",
                "Allow Tu Visión Móvil to install its updates in Android settings.");
        values.put("Abre los ajustes de Android y permite instalar aplicaciones desde Tu Visión Móvil.",
                "Open Android settings and allow apps to be installed from Tu Visión Móvil.");
        values.put("Buscando actualizaciones…", "Checking for updates…");
        values.put("Actualizada. Ya tienes la versión más reciente.",
                "Up to date. You already have the latest version.");
        values.put("Hay una nueva versión disponible.", "A new version is available.");
        values.put("Permite instalar desde Tu Visión Móvil una vez para recibir actualizaciones.",
                "Allow installation from Tu Visión Móvil once to receive updates.");
        values.put("No se pudo buscar la actualización. Comprueba la conexión y vuelve a intentarlo.",
                "Could not check for updates. Check your connection and try again.");
        values.put("Permite instalar desde Tu Visión Móvil para continuar.",
                "Allow installation from Tu Visión Móvil to continue.");
        values.put("Descargando y verificando la actualización…",
                "Downloading and verifying the update…");
        values.put("Actualización verificada y lista para instalar.",
                "Update verified and ready to install.");
        values.put("No se pudo verificar la actualización. Vuelve a buscarla e inténtalo de nuevo.",
                "Could not verify the update. Check for updates and try again.");
        values.put("Preparando la instalación…", "Preparing installation…");
        values.put("La actualización esperará hasta que vuelvas a la aplicación.",
                "The update will wait until you return to the app.");
        values.put("No se pudo preparar la instalación. Inténtalo de nuevo.",
                "Could not prepare the installation. Try again.");
        values.put("Instalando la actualización. Android puede pedir confirmación.",
                "Installing the update. Android may ask for confirmation.");
        values.put("Android no pudo iniciar la instalación. Vuelve a intentarlo.",
                "Android could not start installation. Try again.");
        values.put("Vuelve a buscar la actualización.", "Check for updates again.");
        values.put("Android requiere tu confirmación para instalar esta actualización.",
                "Android requires your confirmation to install this update.");
        values.put("Actualización instalada. Vuelve a abrir Tu Visión Móvil.",
                "Update installed. Reopen Tu Visión Móvil.");
        values.put("La instalación se canceló o Android no pudo completarla. Puedes volver a intentarlo.",
                "Installation was canceled or Android could not complete it. You can try again.");
        values.put("La instalación no terminó. Vuelve a intentarlo.",
                "Installation did not finish. Try again.");
        values.put("No se pudo comprobar la instalación. Vuelve a intentarlo.",
                "Could not check installation. Try again.");
        values.put("La preparación se interrumpió. La actualización puede volver a intentarse.",
                "Preparation was interrupted. The update can be retried.");
        values.put("Android no terminó la instalación. Puedes volver a intentarlo.",
                "Android did not finish installation. You can try again.");
        values.put("Android está procesando la actualización…",
                "Android is processing the update…");
        values.put("La actualización puede volver a instalarse.",
                "The update can be installed again.");
        values.put("Preparando de nuevo la confirmación de Android…",
                "Preparing Android confirmation again…");
        values.put("Comprobando la actualización antes de abrir la confirmación de Android…",
                "Verifying the update before opening Android confirmation…");
        values.put("No se pudo abrir la confirmación. Inténtalo de nuevo.",
                "Could not open confirmation. Try again.");
        values.put("La actualización ya no está disponible. Vuelve a buscarla.",
                "This update is no longer available. Check for updates again.");
        // Wrapped read-only, so no caller can add or change translations at run time.
        ENGLISH = Collections.unmodifiableMap(values);
    }

    /**
     * Returns "en" only for an exact stored "en"; a missing key, or any other stored value such as
     * "EN" or "fr", gives "es".
     */
    static String language(Context context) {
        return "en".equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("language", "es")) ? "en" : "es";
    }

    /**
     * Any other value, null included, is ignored, so this method only ever stores "en" or "es";
     * apply updates the in-memory preferences at once and writes the file in the background.
     */
    static void setLanguage(Context context, String language) {
        if ("en".equals(language) || "es".equals(language)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("language", language).apply();
        }
    }

    /**
     * Because the preference is read on each call, a language change affects the next lookup with
     * no restart. Example: with "en" saved, "Pausar" gives "Pause", while an unlisted string such
     * as "Hola", or null, comes back as passed.
     */
    static String text(Context context, String spanish) {
        if ("en".equals(language(context))) {
            // The map holds no null values, so null here only means the string has no entry.
            String translated = ENGLISH.get(spanish);
            if (translated != null) return translated;
        }
        return spanish;
    }
}
