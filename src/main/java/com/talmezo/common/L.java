/*
 * Supplies user-facing texts in English, French and Spanish. setLanguage turns a language name or
 * code into one of the codes "en", "fr" or "es", and any other value becomes "en". getText sends a
 * text key to the lookup for the current language. Each lookup compares the key ignoring case and
 * returns the matching text. An unknown key is logged and returned unchanged.
 */
package com.talmezo.common;

public class L {
    /**
     * Stays "en" until setLanguage is called.
     */
    static String mLanguage = "en";

    public static String getLanguage() {
        return mLanguage;
    }

    public static void setLanguage(String language) {
        // The comparisons below are case-sensitive, so "French" becomes "en"; a null argument
        // throws a NullPointerException at the first equals call.
        mLanguage = language;

        if(mLanguage.equals("french") || mLanguage.equals("fr"))
            mLanguage = "fr";
        else if(mLanguage.equals("spanish") || mLanguage.equals("es"))
            mLanguage = "es";
        else if(mLanguage.equals("english") || mLanguage.equals("en"))
            mLanguage = "en";
        else {
            // The argument is logged as it was given, before it was mapped.
            mLanguage = "en";
            System.out.println("got unsupported language in java: " + language);
        }
    }

    // defaults to "en" if not en, es or fr
    public static String getText(String textName) {
        // Example: with "fr" set, getText("Success") matches "success" ignoring case and returns
        // "Réussi!".
        if (mLanguage.equals("en"))
            return getTextEnglish(textName);
        else if (mLanguage.equals("fr"))
            return getTextFrench(textName);
        else if (mLanguage.equals("es"))
            return getTextSpanish(textName);
        else
            return getTextEnglish(textName);
    }

    /**
     * These constants are English only and are not looked up through getText.
     */
    public static final String COULD_NOT_HANDLE_SHORTER = "Could not handle purchase response from server.";
    public static final String COULD_NOT_HANDLE = "Could not handle purchase response from server. Error: No purchase observer.";

    private static String getTextSpanish(String textName) {
        // textName is reused for the result, so a key that matches no branch comes back as the key
        // itself. The usernotfound entry returns the same English text in all three languages.
        if (textName.equalsIgnoreCase("failedtoconnectgoogle"))
            textName = "Error al conectarse a Google Play.";
        else if (textName.equalsIgnoreCase("purchasefailedgoogle"))
            textName = "Error al solicitar la compra. Error: ";
        else if (textName.equalsIgnoreCase("restorefailedgoogle"))
            textName = "Error al solicitar restaurar las transacciones. Error: ";
        else if (textName.equalsIgnoreCase("inappnotsupported"))
            textName = "Lo sentimos, su dispositivo o país no admite actualmente la facturación desde la aplicación.";
        else if (textName.equalsIgnoreCase("fabologgedintoast"))
            textName = "Facebook: ¡Sesión iniciada!";
        else if (textName.equalsIgnoreCase("fabologgedouttoast"))
            textName = "Facebook: ¡Sesión cerrada!";
        else if (textName.equalsIgnoreCase("success"))
            textName = "¡Correcto!!";
        else if (textName.equalsIgnoreCase("fabouploadfailed"))
            textName = "Error en el envío ";
        else if (textName.equalsIgnoreCase("faboscoreuploaded"))
            textName = "¡Puntuación enviada!";
        else if (textName.equalsIgnoreCase("faborequest"))
            textName = "¡Te pido que juegues a Fuga con cuerda!";
        else if (textName.equalsIgnoreCase("loggingout"))
            textName = "Desconectando...";
        else if (textName.equalsIgnoreCase("publishingachievement"))
            textName = "Publicando logro...";
        else if (textName.equalsIgnoreCase("publishingscore"))
            textName = "Publicando puntuación...";
        else if (textName.equalsIgnoreCase("fetchingdata"))
            textName = "Reuniendo datos...";
        else if (textName.equalsIgnoreCase("usernotfound"))
            textName = "User not found.";

        else
            System.out.println("TRYING TO FETCH UNKNOWN TEXT SP: " + textName);

        // Example: getText("scorex") with "es" set logs the key and returns "scorex".
        return textName;
    }

    private static String getTextFrench(String textName) {
        // The French and English inappnotsupported texts contain line breaks, but the Spanish one
        // is a single line.
        if (textName.equalsIgnoreCase("failedtoconnectgoogle"))
            textName = "Echec de la connexion à Google Play.";
        else if (textName.equalsIgnoreCase("purchasefailedgoogle"))
            textName = "La demande d'achat a échoué. Erreur: ";
        else if (textName.equalsIgnoreCase("restorefailedgoogle"))
            textName = "Restaurer la demande de transaction a échoué.  Error: ";
        else if (textName.equalsIgnoreCase("inappnotsupported"))
            textName = "Désolé, votre appareil\nou votre pays, actuellement\nne supporte pas\nla facturation depuis l'application.";
        else if (textName.equalsIgnoreCase("fabologgedintoast"))
            textName = "Facebook: Connecté!";
        else if (textName.equalsIgnoreCase("fabologgedouttoast"))
            textName = "Facebook: Déconnecté!";
        else if (textName.equalsIgnoreCase("success"))
            textName = "Réussi!";
        else if (textName.equalsIgnoreCase("fabouploadfailed"))
            textName = "Echec du téléchargement ";
        else if (textName.equalsIgnoreCase("faboscoreuploaded"))
            textName = "Score téléchargé!";
        else if (textName.equalsIgnoreCase("faborequest"))
            textName = "Je vous invite à jouer à Rope Escape!";
        else if (textName.equalsIgnoreCase("loggingout"))
            textName = "Déconnexion...";
        else if (textName.equalsIgnoreCase("publishingachievement"))
            textName = "Accomplissement publié...";
        else if (textName.equalsIgnoreCase("publishingscore"))
            textName = "Score publié...";
        else if (textName.equalsIgnoreCase("fetchingdata"))
            textName = "Récupération des données...";
        else if (textName.equalsIgnoreCase("usernotfound"))
            textName = "User not found.";

        else
            System.out.println("TRYING TO FETCH UNKNOWN TEXT FR: " + textName);

        // An unmatched key is returned unchanged after being logged, as in the Spanish lookup.
        return textName;
    }

    private static String getTextEnglish(String textName) {
        // The keys and their order match the French and Spanish lookups.
        if (textName.equalsIgnoreCase("failedtoconnectgoogle"))
            textName = "Failed to connect to Google Play.";
        else if (textName.equalsIgnoreCase("purchasefailedgoogle"))
            textName = "Purchase request failed. Error: ";
        else if (textName.equalsIgnoreCase("restorefailedgoogle"))
            textName = "Restore transactions request failed. Error: ";
        else if (textName.equalsIgnoreCase("inappnotsupported"))
            textName = "Sorry, your device\nor country does\nnot currently support\nin-app billing.";
        else if (textName.equalsIgnoreCase("fabologgedintoast"))
            textName = "Facebook: Logged in!";
        else if (textName.equalsIgnoreCase("fabologgedouttoast"))
            textName = "Facebook: Logged out!";
        else if (textName.equalsIgnoreCase("success"))
            textName = "Success!";
        else if (textName.equalsIgnoreCase("fabouploadfailed"))
            textName = "Score upload failed ";
        else if (textName.equalsIgnoreCase("faboscoreuploaded"))
            textName = "Score uploaded!";
        else if (textName.equalsIgnoreCase("faborequest"))
            textName = "I request you to play Rope Escape Atlantis!";
        else if (textName.equalsIgnoreCase("loggingout"))
            textName = "Logging out...";
        else if (textName.equalsIgnoreCase("publishingachievement"))
            textName = "Publishing achievement...";
        else if (textName.equalsIgnoreCase("publishingscore"))
            textName = "Publishing score...";
        else if (textName.equalsIgnoreCase("fetchingdata"))
            textName = "Fetching data...";
        else if (textName.equalsIgnoreCase("usernotfound"))
            textName = "User not found.";

        else
            System.out.println("TRYING TO FETCH UNKNOWN TEXT EN: " + textName);

        // An unmatched key is returned unchanged after being logged.
        return textName;
    }
}
