/*
 * Shows a placeholder layout for the rewards screen and sets the host activity's title to the
 * rewards string, once the activity is created and again whenever setFragmentTitle is called.
 */
package com.lorrotec.d2h.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrotec.d2h.R;
import com.lorrotec.d2h.activities.MainActivity;

public class RewardsFragment extends Fragment {

    /**
     * Captured in onCreateView; until then it is null, so setFragmentTitle fails the type check
     * and sets no title.
     */
    private Activity activity;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_under_development,container,false);
        activity = getActivity();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(activity instanceof AppCompatActivity){
            ((MainActivity)activity).setScreenTitle(getString(R.string.nexgtv_rewards));
        }
    }

    public void setFragmentTitle(){
        // Lets the host restore the rewards title, for example when returning to this fragment.
        if(activity instanceof AppCompatActivity){
            ((MainActivity)activity).setScreenTitle(getString(R.string.nexgtv_rewards));
        }
    }
}
