/* Stand-in for the face data library's activity base. */
package com.example.datalibrary.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
