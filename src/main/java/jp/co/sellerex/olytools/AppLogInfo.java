package jp.co.sellerex.olytools;

import java.util.ArrayList;
import java.util.List;

/**
 * Survey answers written into the app log: gender code, birth year, shooting purpose code and
 * the chosen shooting genre codes in order.
 */
public class AppLogInfo {

    private int mGender = 0;
    private int mBirthYear = 0;
    private int mShootingPurpose = 0;
    private final List<Integer> mShootingGenres = new ArrayList<Integer>();

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getBirthYear() {
        return mBirthYear;
    }

    public void setBirthYear(int birthYear) {
        mBirthYear = birthYear;
    }

    public int getShootingPurpose() {
        return mShootingPurpose;
    }

    public void setShootingPurpose(int shootingPurpose) {
        mShootingPurpose = shootingPurpose;
    }

    public void addShootingGenre(int genre) {
        mShootingGenres.add(genre);
    }

    public int getShootingGenreCount() {
        return mShootingGenres.size();
    }

    public int getShootingGenre(int index) {
        return mShootingGenres.get(index);
    }
}
