/*
 * Holds seven string values that are set only through the nested Builder and read back through
 * getters. Each Builder setter stores one value and returns the same builder, so calls can be
 * chained before build() copies all seven into a new instance. Any value never set stays null.
 */
package com.rentetia.pkcs;

public class CertInfos {

    private String cn;

    private String ou;

    private String o;

    private String s;

    private String l;

    private String c;

    private String e;

    /**
     * Reached only through Builder.build; it copies each field once, so later setter calls on the
     * same builder do not change an instance already built.
     */
    private CertInfos(Builder builder) {
        this.cn = builder.cn;
        this.ou = builder.ou;
        this.o = builder.o;
        this.s = builder.s;
        this.l = builder.l;
        this.c = builder.c;
        this.e = builder.e;
    }

    /**
     * 建造者模式
     */
    public static class Builder {
        private String cn;

        private String ou;

        private String o;

        private String s;

        private String l;

        private String c;

        private String e;

        /**
         * Each setter replaces any earlier value for its field and returns this builder, so the
         * last call for a field wins and null is stored as given.
         */
        public Builder Cn(String cn) {
            this.cn = cn;
            return this;
        }

        public Builder Ou(String ou) {
            this.ou = ou;
            return this;
        }

        public Builder O(String o) {
            this.o = o;
            return this;
        }

        public Builder S(String s) {
            this.s = s;
            return this;
        }

        public Builder L(String l) {
            this.l = l;
            return this;
        }

        public Builder C(String c) {
            this.c = c;
            return this;
        }

        public Builder E(String e){
            this.e = e;
            return this;
        }

        public  CertInfos build() {
            return new CertInfos(this);
        }
    }

    public String getCn() {
        return cn;
    }

    public String getOu() {
        return ou;
    }

    public String getO() {
        return o;
    }

    public String getS() {
        return s;
    }

    public String getL(){
        return l;
    }

    public String getC() {
        return c;
    }

    public String getE() {
        return e;
    }

    @Override
    public String toString() {
        // A field never set prints as cn='null' and so on, because string concatenation turns a
        // null reference into the text null.
        return "CertInfos{" + "cn='" + cn + '\'' + ", ou='" + ou + '\'' + ", o='" + o + '\'' + ", s='" + s + '\'' + ", l='" + l + '\'' + ", c='" + c + '\'' + ", e='" + e + '\'' + '}';
    }
}
