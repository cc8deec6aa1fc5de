// Stand-in for Firebase Authentication (not served by any registry here): the app only declares a field of this type.
package com.google.firebase.auth;

public class FirebaseAuth {
}
