/*
 * The VR settings page of SettingsActivity, opened by FRAGMENT_ID 4 and by the bottom bar's VR
 * item. The code gives it no setting to show, so the page holds only its title.
 */
package vrsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nortevo.maven.R;

public class VRSettingFragment extends Fragment {

    public VRSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vr_settings, container, false);
    }
}
