/*
 * Starts MainActivity as on a fresh install and checks its first screen. It also checks that every
 * id in the app's and the library's resource classes resolves to a packaged resource of the same
 * type and name.
 */
package com.dalrilin.getrelaxedfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshInstallCleansOldExternalFilesAndShowsTheLanguageScreenInGerman() throws Exception {
		// A leftover version file is planted in the external getrelaxedfree folder before launch;
		// the launch must delete it and show the German screen with two boxes and a Weiter button.
		File old = new File(Environment.getExternalStorageDirectory(), "getrelaxedfree/version");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull((CheckBox)activity.findViewById(R.id.checkBox1));
		assertNotNull((CheckBox)activity.findViewById(R.id.checkBox2));
		assertEquals("Weiter", ((Button)activity.findViewById(R.id.button1)).getText().toString());
		assertFalse(old.exists());
	}

	@Test
	public void everyFieldOfBothRClassesNamesThePackagedResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Each nested class stands for a resource type and each public field holds an id, so the
		// type and entry name looked up for that id must equal the class and field names.
		for (Class<?> r : new Class<?>[] { R.class, com.dalrilin.libgetonapps.R.class }) {
			for (Class<?> type : r.getClasses()) {
				for (Field f : type.getFields()) {
					int id = f.getInt(null);
					assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
					assertEquals(f.getName(), res.getResourceEntryName(id));
				}
			}
		}
	}
}
