package net.melvotor.speakingclock;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import net.melvotor.speakingclock.models.BackgroundFile;

/**
 * The body is empty. The class only fixes ArrayList<BackgroundFile> as its superclass's type
 * argument.
 */
final class AppBRL$3 extends TypeToken<ArrayList<BackgroundFile>> {
}
