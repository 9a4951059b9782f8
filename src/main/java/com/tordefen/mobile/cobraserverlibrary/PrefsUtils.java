package com.tordefen.mobile.cobraserverlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

/**
 * The app's preference store seen from the server library: the same file appframework.Prefs opens
 * ("encrypted_app_prefs" through EncryptedSharedPreferences, or the plain "app_prefs" file when the
 * encrypted store cannot be created), so keys such as username, password and appRegId are shared.
 */
public class PrefsUtils implements SharedPreferences
{
	private static final String PREFS_NAME = "app_prefs";
	private static final String ENCRYPTED_PREFS_NAME = "encrypted_app_prefs";

	//opening the encrypted store is costly, it is opened once per application context
	private static Context storeContext;
	private static SharedPreferences store;

	private final SharedPreferences prefs;

	public PrefsUtils(Context ctx)
	{
		prefs = open(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
	}

	private static synchronized SharedPreferences open(Context ctx)
	{
		if (store == null || storeContext != ctx)
		{
			SharedPreferences sp;
			try
			{
				sp = EncryptedSharedPreferences.create(
						ENCRYPTED_PREFS_NAME,
						MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
						ctx,
						EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
						EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
			}
			catch (GeneralSecurityException | IOException e)
			{
				//same fallback as appframework.Prefs
				sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			}
			store = sp;
			storeContext = ctx;
		}
		return store;
	}

	@Override
	public Map<String, ?> getAll()
	{
		return prefs.getAll();
	}

	@Override
	public String getString(String key, String defValue)
	{
		return prefs.getString(key, defValue);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues)
	{
		return prefs.getStringSet(key, defValues);
	}

	@Override
	public int getInt(String key, int defValue)
	{
		return prefs.getInt(key, defValue);
	}

	@Override
	public long getLong(String key, long defValue)
	{
		return prefs.getLong(key, defValue);
	}

	@Override
	public float getFloat(String key, float defValue)
	{
		return prefs.getFloat(key, defValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defValue)
	{
		return prefs.getBoolean(key, defValue);
	}

	@Override
	public boolean contains(String key)
	{
		return prefs.contains(key);
	}

	@Override
	public Editor edit()
	{
		return prefs.edit();
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
