/*
 * Stand-in for the face data library's fragment base: shows getContentLayout() (a layout id or a
 * View), hands the view to initView, and receives detection results through upLoad.
 */
package com.example.datalibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.datalibrary.model.LivenessModel;

import java.util.List;

public abstract class BaseFragment extends Fragment {

    protected abstract Object getContentLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Object layout = getContentLayout();
        View view = layout instanceof View ? (View) layout : inflater.inflate((Integer) layout, container, false);
        initView(view);
        return view;
    }

    public void initView(View contentView) {
    }

    public void upLoad(List<LivenessModel> models) {
    }
}
