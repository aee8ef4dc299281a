package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The activity class for a contact info screen.  This provides the
 * user access to any contact information provided by the publisher.
 */
public class Contact37419 extends AndromoActivity
{
    /**
     * Checks whether parent activities can reach this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Menu item for the add contact menu item.
     */
    private MenuItem addContactItem = null;
    /**
     * Color resolved from the theme when the activity is created.
     */
    int swatchColor = -1;
    private int secondaryColor = -1;

    /**
     * Returns the Contacts intent key used when adding this phone
     * number to a Contact. Used by {@link #onOptionsItemSelected} to
     * help add a new contact.
     *
     * @param previousKey the key value used with the previous phone
     * number.
     * @return a unique key string.
     */
    private static String phoneKeyFor(String previousKey)
    {
        // The keys form a chain: an empty previous key gives PHONE, PHONE gives SECONDARY_PHONE,
        // and SECONDARY_PHONE gives TERTIARY_PHONE. Callers start with "" and feed back the last
        // result, so previousKey must not be null.
        if (previousKey.equals(""))
        {
            return android.provider.ContactsContract.Intents.Insert.PHONE;
        }
        else if (previousKey.equals(android.provider.ContactsContract.Intents.Insert.PHONE))
        {
            return android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE;
        }
        else if (previousKey.equals(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE))
        {
            return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE;
        }

        // Any other key, TERTIARY_PHONE included, yields TERTIARY_PHONE again. A fourth call would
        // therefore reuse the third slot and replace its number, which is why the caller stops at
        // three.
        return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE;
    }

    /**
     * Returns the Contacts intent key used when adding this phone
     * number type to a Contact. Used by {@link #onOptionsItemSelected}
     * to help add a new contact.
     *
     * @param previousKey the key value used with the previous phone
     * number type.
     * @return a unique key string.
     */
    private static String phoneTypeKeyFor(String previousKey)
    {
        // This mirrors phoneKeyFor step for step. The two must stay in sync so the n-th number and
        // the n-th type share a slot.
        if (previousKey.equals(""))
        {
            return android.provider.ContactsContract.Intents.Insert.PHONE_TYPE;
        }
        else if (previousKey.equals(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE))
        {
            return android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
        }
        else if (previousKey.equals(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE))
        {
            return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
        }

        return android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
    }

    /**
     * Returns the Android phone number type associated with the given
     * telephone number label. Used by {@link #onOptionsItemSelected}
     * to help add a new contact.
     *
     * @param phoneLabel the String representing the labeled phone
     * number.
     * @return an int representing the Android telephone number type,
     * or 0 if the label matches no known type.
     */
    private int phoneTypeFromLabel(String phoneLabel)
    {
        // Labels are compared with the app's own label strings by exact equality, case included. A
        // configured label that differs in any way falls through to 0.
        if (phoneLabel.equals(getString(R.string.contact_us_phone_label_work)))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_home)))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        }
        else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_mobile)))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        }
        else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_fax)))
        {
            // A fax label maps to the work fax type, not the home fax type.
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        }

        // The empty check runs after the known labels. An empty label therefore reaches TYPE_WORK
        // only when none of the label resources is itself empty.
        if (phoneLabel.equals(""))
        {
            return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }

        // 0 is not passed on as a type. It tells the caller to store the raw label text under the
        // type key instead.
        return 0;
    }

    /**
     * Return an analytics friendly name for this activity.
     *
     * @return String representing the activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
      return getString(R.string.Contact37419_activity_title);
    }
  
    /**
     * Return an analytics friendly type string for this activity.
     *
     * @return String representing the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
      return "Contact";
    }

    /**
     * Returns the status of whether we handle the window background
     * color ourselves.
     *
     * @return true if we handle the window color, false otherwise.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Return the array of parent class names for the Activity.
     *
     * @return String array with fully namespace dot separated Java Class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this is a detail activity.
     *
     * @return always returns false.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whether this activity can be reached from its parent
     * activities.
     *
     * @return true if this activity can be reached, false otherwise.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns whether this activity should display a toolbar.
     *
     * @return true if the activity should display a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when the user presses the back button.
     *
     */
    @Override
    public void onBackPressed()
    {
      super.onBackPressed();
    }

    /**
     * Called when the activity is starting.  This is where all static
     * initialization should go: calling setContentView(int) to inflate
     * the activity's UI, using findViewById(int) to programmatically
     * interact with widgets in the UI, setting the screen orientation,
     * and checking preferences settings.
     *
     * @param savedInstanceState Bundle of information used to restore
     * the activity to its previous state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resolve the theme color now.
        if (swatchColor == -1)
        {
            swatchColor = ColorResolver.resolveColor(this);
        }

        // Update the action bar title.
        setToolbarTitle(R.string.Contact37419_activity_title);

        // Handle title.
        String titleString = getString(R.string.Contact37419_title);
        // An empty title string leaves the title view as the layout defines it.
        if (!titleString.equals(""))
        {
            final TextView titleContent = (TextView) findViewById(R.id.title);
            if (titleContent != null)
            {
                titleContent.setText(titleString);
                titleContent.setVisibility(View.VISIBLE);
            }
        }

        // Handle phone/mobile numbers.
        final String phone1 = getString(R.string.Contact37419_phone1);
        // Every section below is driven by an empty-string check. An empty resource hides its row,
        // and these flags also decide which separators and phone icons appear.
        final boolean havePhone1 = !phone1.equals("");
        final String phone2 = getString(R.string.Contact37419_phone2);
        final boolean havePhone2 = !phone2.equals("");
        final String phone3 = getString(R.string.Contact37419_phone3);
        final boolean havePhone3 = !phone3.equals("");
        final String phone4 = getString(R.string.Contact37419_phone4);
        final boolean havePhone4 = !phone4.equals("");

        // Handle email.
        final String email = getString(R.string.Contact37419_email);
        final boolean haveEmail = !email.equals("");

        // Handle website.
        final String websiteUrl = getString(R.string.Contact37419_website_url);
        final boolean haveWebsite = !websiteUrl.equals("");

        // Handle address.
        final String addressText = getString(R.string.Contact37419_address_text);
        final boolean haveAddress = !addressText.equals("");

        // Handle description.
        final String description = getString(R.string.Contact37419_description);
        final boolean haveDescription = !description.equals("");

        // Configure phones as necessary.
        if (havePhone1)
        {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone1Layout);
            final TextView phone = (TextView) findViewById(R.id.phone1);
            final TextView label = (TextView) findViewById(R.id.phone1Label);
            findViewById(R.id.phone1Icon);

            // Any view may be absent from the layout. Without the row container, nothing in the
            // row is shown or made clickable, even if its text view exists.
            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);

                if (phone != null)
                {
                    phone.setText(phone1);
                }

                final String labelString = getString(R.string.Contact37419_phone1_label);
                if (label != null)
                {
                    label.setText(labelString);
                }

                layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            IntentLauncher.dialPhone(Contact37419.this, phone1);
                        }
                    });
            }
        }
        if (havePhone2)
        {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone2Layout);
            final TextView mobile = (TextView) findViewById(R.id.phone2);
            final TextView label = (TextView) findViewById(R.id.phone2Label);
            final ImageView image = (ImageView) findViewById(R.id.phone2Icon);

            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);

                if (mobile != null)
                {
                    mobile.setText(phone2);
                }

                final String labelString = getString(R.string.Contact37419_phone2_label);
                if (label != null)
                {
                    label.setText(labelString);
                }

                // Only the first visible phone row shows an icon. This row's icon appears only
                // when phone 1 is empty.
                if ((image != null) && (!havePhone1))
                {
                    image.setVisibility(View.VISIBLE);
                }

                layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            IntentLauncher.dialPhone(Contact37419.this, phone2);
                        }
                    });
            }
        }
        if (havePhone3)
        {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone3Layout);
            final TextView fax = (TextView) findViewById(R.id.phone3);
            final TextView label = (TextView) findViewById(R.id.phone3Label);
            final ImageView image = (ImageView) findViewById(R.id.phone3Icon);

            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);

                if (fax != null)
                {
                    fax.setText(phone3);
                }

                final String labelString = getString(R.string.Contact37419_phone3_label);
                if (label != null)
                {
                    label.setText(labelString);
                }

                // This icon appears only when phones 1 and 2 are both empty, keeping a single icon
                // on the first phone row.
                if ((image != null) && (!havePhone1) && (!havePhone2))
                {
                    image.setVisibility(View.VISIBLE);
                }

                layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            IntentLauncher.dialPhone(Contact37419.this, phone3);
                        }
                    });
            }
        }
        if (havePhone4)
        {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.phone4Layout);
            final TextView fax = (TextView) findViewById(R.id.phone4);
            final TextView label = (TextView) findViewById(R.id.phone4Label);
            final ImageView image = (ImageView) findViewById(R.id.phone4Icon);

            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);

                if (fax != null)
                {
                    fax.setText(phone4);
                }

                final String labelString = getString(R.string.Contact37419_phone4_label);
                if (label != null)
                {
                    label.setText(labelString);
                }

                // This icon appears only when no earlier phone is set.
                if ((image != null) && (!havePhone1) && (!havePhone2) && (!havePhone3))
                {
                    image.setVisibility(View.VISIBLE);
                }

                layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            IntentLauncher.dialPhone(Contact37419.this, phone4);
                        }
                    });
            }
        }
        // The separator after the phone rows appears only when at least one phone row is shown and
        // at least one of email, website or address follows. This way no separator sits at either
        // end of the list.
        if ((havePhone1 || havePhone2 || havePhone3 || havePhone4) && (haveEmail || haveWebsite || haveAddress))
        {
            final View separator = findViewById(R.id.phoneSeparator);
            if (separator != null)
            {
                separator.setVisibility(View.VISIBLE);
            }
        }

        // Configure email as necessary.
        if (haveEmail)
        {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.emailLayout);
            final TextView emailText = (TextView) findViewById(R.id.email);
            findViewById(R.id.emailIcon);
        
            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);

                if (emailText != null)
                {
                    emailText.setText(email);
                }

                layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            IntentLauncher.sendEmail(Contact37419.this, email, "", "");
                        }
                    });

                // The email separator is shown only when a website or address row comes after it.
                if (haveWebsite || haveAddress)
                {
                    final View separator = findViewById(R.id.emailSeparator);
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Configure website as necessary.
        if (haveWebsite)
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.websiteLayout);
            TextView urlText = (TextView) findViewById(R.id.website);
            findViewById(R.id.websiteIcon);

            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);

                if (urlText != null)
                {
                    urlText.setText(websiteUrl);
                }

                layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // openUrl throws when no installed app handles the URL, and a short
                            // toast is shown instead of the activity failing.
                            try
                            {
                                IntentLauncher.openUrl(Contact37419.this, websiteUrl);
                            }
                            catch (android.content.ActivityNotFoundException e)
                            {
                                android.widget.Toast.makeText(Contact37419.this, R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                // The website separator is shown only when an address row follows.
                if (haveAddress)
                {
                    final View separator = findViewById(R.id.websiteSeparator);
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Configure address as necessary.
        if (haveAddress)
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.addressLayout);
            TextView addressTextView = (TextView) findViewById(R.id.addressText);
            findViewById(R.id.addressIcon);

            if (layout != null)
            {
                layout.setVisibility(View.VISIBLE);

                if (addressTextView != null)
                {
                    // The address is displayed as rendered HTML. The map launch and the contacts
                    // intent use its plain-text form.
                    addressTextView.setText(android.text.Html.fromHtml(addressText));
                }

                // The coordinates are read once here and captured by the listener. A non-empty
                // coordinates string takes precedence over the address text when opening the map.
                final String coordinatesString = getString(R.string.Contact37419_address_coordinates);
                layout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Label the map with the title, falling back to the address.
                            String addressLabel = titleString;
                            // The map label is the screen title when it is set, otherwise the
                            // plain-text address.
                            if (addressLabel.equals(""))
                            {
                                addressLabel = android.text.Html.fromHtml(addressText).toString();
                            }

                            if (!coordinatesString.equals(""))
                            {
                                IntentLauncher.showMapAtCoordinates(Contact37419.this, coordinatesString, addressLabel);
                            }
                            else
                            {
                                IntentLauncher.showMapForAddress(Contact37419.this, android.text.Html.fromHtml(addressText).toString(), addressLabel);
                            }
                        }
                    });
            }
        }

        // If we have a description, display it.
        if (haveDescription)
        {
            TextView descriptionTextView = (TextView) findViewById(R.id.description);
            final View separator = findViewById(R.id.descriptionSeparator);

            // The description separator is shown only when some contact row sits above it.
            if ((havePhone1 || havePhone2 || havePhone3 || havePhone4 || haveEmail || haveWebsite || haveAddress) && (separator != null))
            {
                separator.setVisibility(View.VISIBLE);
            }

            if (descriptionTextView != null)
            {
                descriptionTextView.setVisibility(View.VISIBLE);
                // The description may contain HTML markup and is shown rendered.
                descriptionTextView.setText(android.text.Html.fromHtml(description));
            }
        }

        // The content ad goes into contentAdLayout. A missing container is handed to AdLoader as
        // null.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_us_options_menu, menu);

        addContactItem = menu.findItem(R.id.add_contact);
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called on delayed ad loading.
     *
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container as in onCreate, after the base class has
        // handled the delayed load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is being destroyed.
     *
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == R.id.add_contact)
        {
            // Setup our add intent.
            final Intent addIntent = new Intent(Intent.ACTION_INSERT, android.provider.ContactsContract.Contacts.CONTENT_URI);

            // Add the name and company (if any).
            final String contactName = getString(R.string.Contact37419_activity_title);
            if (!contactName.equals(""))
            {
                // The activity title serves as both the contact's name and its company. When the
                // title is empty, neither extra is set.
                addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, contactName);
                addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.COMPANY, contactName);
            }

            // Add up to three phone numbers.
            int phoneIndex = 0;
            String nextAddPhoneKey = "";
            String nextPhoneTypeKey = "";
            final String phone1 = getString(R.string.Contact37419_phone1);
            if (!phone1.equals(""))
            {
                String phone1Label = getString(R.string.Contact37419_phone1_label);
                // The number key and its type key advance together, one step per added number, so
                // each number and its type land in the same slot. Skipping or reordering one of
                // the two calls would pair a number with another number's type.
                nextAddPhoneKey = phoneKeyFor(nextAddPhoneKey);
                nextPhoneTypeKey = phoneTypeKeyFor(nextPhoneTypeKey);
                addIntent.putExtra(nextAddPhoneKey, phone1);
                // A known label is stored as an int phone type. Otherwise the label text itself
                // goes under the same type key, so the contacts app receives it as a custom label.
                final int phoneType = phoneTypeFromLabel(phone1Label);
                if (phoneType != 0)
                {
                    addIntent.putExtra(nextPhoneTypeKey, phoneType);
                }
                else
                {
                    addIntent.putExtra(nextPhoneTypeKey, phone1Label);
                }
                phoneIndex++;
            }
            final String phone2 = getString(R.string.Contact37419_phone2);
            if (!phone2.equals(""))
            {
                String phone2Label = getString(R.string.Contact37419_phone2_label);
                nextAddPhoneKey = phoneKeyFor(nextAddPhoneKey);
                nextPhoneTypeKey = phoneTypeKeyFor(nextPhoneTypeKey);
                addIntent.putExtra(nextAddPhoneKey, phone2);
                final int phoneType = phoneTypeFromLabel(phone2Label);
                if (phoneType != 0)
                {
                    addIntent.putExtra(nextPhoneTypeKey, phoneType);
                }
                else
                {
                    addIntent.putExtra(nextPhoneTypeKey, phone2Label);
                }
                phoneIndex++;
            }
            final String phone3 = getString(R.string.Contact37419_phone3);
            if (!phone3.equals(""))
            {
                String phone3Label = getString(R.string.Contact37419_phone3_label);
                nextAddPhoneKey = phoneKeyFor(nextAddPhoneKey);
                nextPhoneTypeKey = phoneTypeKeyFor(nextPhoneTypeKey);
                addIntent.putExtra(nextAddPhoneKey, phone3);
                final int phoneType = phoneTypeFromLabel(phone3Label);
                if (phoneType != 0)
                {
                    addIntent.putExtra(nextPhoneTypeKey, phoneType);
                }
                else
                {
                    addIntent.putExtra(nextPhoneTypeKey, phone3Label);
                }
                phoneIndex++;
            }
            // The contacts insert intent has only three phone slots, so the fourth number is
            // offered only when fewer than three of the first three were present. For example,
            // with phones 1 and 3 set, phoneIndex is 2 and phone 4 takes the tertiary slot.
            if (phoneIndex < 3)
            {
                final String phone4 = getString(R.string.Contact37419_phone4);
                if (!phone4.equals(""))
                {
                    String phone4Label = getString(R.string.Contact37419_phone4_label);
                    nextAddPhoneKey = phoneKeyFor(nextAddPhoneKey);
                    nextPhoneTypeKey = phoneTypeKeyFor(nextPhoneTypeKey);
                    addIntent.putExtra(nextAddPhoneKey, phone4);
                    final int phoneType = phoneTypeFromLabel(phone4Label);
                    if (phoneType != 0)
                    {
                        addIntent.putExtra(nextPhoneTypeKey, phoneType);
                    }
                    else
                    {
                        addIntent.putExtra(nextPhoneTypeKey, phone4Label);
                    }
                }
            }

            // Add email address.
            final String email = getString(R.string.Contact37419_email);
            if (!email.equals(""))
            {
                addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, email);
                // Email and postal address are always stored with the work type, whatever labels
                // the phone rows use.
                addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL_TYPE, android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            // Add postal address.
            final String addressText = getString(R.string.Contact37419_address_text);
            if (!addressText.equals(""))
            {
                // The address resource may hold HTML, so it is flattened to plain text before
                // being stored as a postal address.
                addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, android.text.Html.fromHtml(addressText).toString());
                addIntent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL_TYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }        
            
            // Devices with no app handling ACTION_INSERT on contacts throw here, and a short toast
            // is shown instead.
            try
            {
                // Launch the add Intent.
                startActivity(addIntent);
            }
            catch (android.content.ActivityNotFoundException e)
            {
                android.widget.Toast.makeText(this, R.string.contacts_app_not_available, android.widget.Toast.LENGTH_SHORT).show();
            }
            
            // The item counts as handled even when no contacts app was found, so the base class
            // never sees it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is going into the background.
     *
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Called by the system when resuming from a paused state.
     *
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the activity is becoming visible to the user.
     *
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible to the user.
     *
     */
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Called when the toolbar swatch is available.
     *
     * @param primaryColor the primary color for the swatch.
     * @param accentColor the accent color for the swatch.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor)
    {
        // 0 means no swatch color, and the icons then keep their own colors.
        if (primaryColor != 0)
        {
            ImageView image = (ImageView) findViewById(R.id.phone1Icon);
            if (image != null)
            {
                // SRC_IN keeps each icon's shape and replaces its color with the primary color.
                // All seven icons are tinted, hidden ones included, so the icon shown on the first
                // phone row is tinted whichever row it is.
                image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            image = (ImageView) findViewById(R.id.phone2Icon);
            if (image != null)
            {
                image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            image = (ImageView) findViewById(R.id.phone3Icon);
            if (image != null)
            {
                image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            image = (ImageView) findViewById(R.id.phone4Icon);
            if (image != null)
            {
                image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            image = (ImageView) findViewById(R.id.emailIcon);
            if (image != null)
            {
                image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            image = (ImageView) findViewById(R.id.websiteIcon);
            if (image != null)
            {
                image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            image = (ImageView) findViewById(R.id.addressIcon);
            if (image != null)
            {
                image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Called to initialize the content view for the activity. Normally
     * references a layout .xml file specific to the activity.
     *
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.contact_us_main);
    }
}
