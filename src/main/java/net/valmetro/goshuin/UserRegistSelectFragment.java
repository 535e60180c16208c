/*
 * Lets a new user pick free or premium registration. Both buttons share one click listener, which
 * opens UserRegistFragment with an isPremium argument set by the pressed button. The new screen
 * replaces this one and goes on the back stack. onStart and onActivityCreated set the action bar
 * look, the title and the analytics screen name.
 */
package net.valmetro.goshuin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 新規登録の選択
 * Free registration (UserRegistFragment with isPremium false) or premium (isPremium true: after
 * registering, UserRegistFragment goes on to JoinPremiumFragment).
 */
public class UserRegistSelectFragment extends Fragment {

    public UserRegistSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_regist_select, container, false);
        v.findViewById(R.id.freeButton).setOnClickListener(registListener);
        v.findViewById(R.id.premiumButton).setOnClickListener(registListener);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // The analytics call is skipped once the fragment is detached, since it needs the host
            // activity; any error there is only logged.
            if (!isAdded()) return;
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Wrapped so that a missing action bar or activity only logs the error.
            getActivity().getActionBar().setTitle("新規登録");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener registListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // True only for premiumButton, so freeButton and any other view passed in give false.
            bundle.putBoolean("isPremium", v.getId() == R.id.premiumButton);
            UserRegistFragment fragment = new UserRegistFragment();
            fragment.setArguments(bundle);
            // Opens in the container this screen is in.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(getId(), fragment, "UserRegistFragment");
            // Adding the replace to the back stack lets Back return to this choice screen.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };
}
