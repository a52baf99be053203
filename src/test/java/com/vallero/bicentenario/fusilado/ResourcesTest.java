/*
 * Checks the compiled R class against the packaged resource table, and checks that the launcher
 * entry starts the splash activity. The first test walks every nested R type by reflection and
 * requires each field's id to resolve to a resource of that type and name. The second test
 * resolves the launcher intent through the package manager, starts the activity it finds, and
 * checks its text and font.
 */
package com.vallero.bicentenario.fusilado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void everyNameOfTheCommittedRHasItsIdInThePackagedResources() throws Exception
	{
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		for (Class<?> type : R.class.getClasses())
		{
			for (Field field : type.getFields())
			{
				// R fields are static, so they are read with a null receiver.
				int id = field.getInt(null);
				// The resource type name, such as string or drawable, must equal the nested class
				// name.
				assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
				// Dots in resource entry names become underscores in R field names, so a resource
				// named a.b is compared with the field a_b.
				assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
				count++;
			}
		}
		// Counts every field; adding or removing any resource changes this total.
		assertEquals(226, count);
	}

	@Test
	public void launcherIntentStartsTheSplashWithItsLayoutAndFont() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
		// Exactly one activity in this package may answer the launcher intent.
		assertEquals(1, found.size());
		Class<? extends Activity> launcher =
			Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		assertEquals(FusiladoBicentenario.class, launcher);

		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		TextView text = controller.get().findViewById(R.id.text);
		assertEquals(context.getString(R.string.hello), text.getText().toString());
		assertNotNull(text.getTypeface());
		// The typeface must be set and must not be the default.
		assertNotEquals(Typeface.DEFAULT, text.getTypeface());
		controller.pause().stop().destroy();
	}
}
