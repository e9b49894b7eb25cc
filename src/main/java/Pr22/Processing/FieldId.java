package Pr22.Processing;

/**
 * Field identifiers exchanged with the engine as numeric ids. Ids must stay unique, since
 * fromInteger returns the first match. COM is 4194304+500, and DG1 to DG16 follow it as COM.id + 1
 * to + 16. CardAccess is 4194304+528 with five followers, and AuthPassive is 4194304+551 with
 * eleven. Because those followers are derived, changing COM, CardAccess or AuthPassive moves every
 * id built on it. Java also requires each base constant to be declared before the constants that
 * read its id.
 */
public enum FieldId {

        /**
         * Pseudo-field representing all possible fields.
         */
        All(0),

        /**
         * Composite field 1 - joined info found on document: for example: MRZ
         * field composed from checked information from several fields.
         */
        Composite1(1), Composite2(2), Composite3(3), Composite4(4), Composite5(5),

        /**
         * <i>Name</i> field. Returned as a single string even for documents,
         * where name consists of two parts.
         */
        Name(101),

        /**
         * <i>Givenname</i> field. Contains the first name of document holder.
         */
        Givenname(102),

        /**
         * <i>Surname</i> field. Contains the last name of document holder.
         */
        Surname(103),

        /**
         * <i>Second surname</i> field. Contains the second part of name
         * surname, which consists of two parts (for example, some documents in
         * Spanish-speaking countries).
         */
        Surname2(104), MiddleName(105),

        /**
         * <i>Maiden name</i> field. The surname sometimes specified as "born..."
         */
        MaidenName(107),

        /**
         * <i>Maiden Givenname</i> field. In some countries, given name can be
         * specified as "born..."
         */
        MaidenGivenname(108),

        /**
         * <i>Maiden Surname</i> field. In some countries, surname can be
         * specified as "born..."
         */
        MaidenSurname(109),

        /**
         * <i>Date of Birth</i> field.
         */
        BirthDate(113),

        /**
         * <i>Place of Birth</i> field. May contain just place name or
         * complete address of birth.
         */
        BirthPlace(114),

        /**
         * <i>Country of Birth</i> field, e.g. <CODE>ITA</CODE> or
         * <CODE>Italy</CODE>. The document may or not may contain it as
         * letters or by a numeric code (standard dependent).
         */
        BirthCountry(115),

        /**
         * <i>Mother's name</i> field. Contains full name of document holder's
         * mother (in one field).
         */
        MotherName(116),

        /**
         * <i>Mother's given name</i> field.
         */
        MotherGivenname(117),

        /**
         * <i>Mother's surname</i> field.
         */
        MotherSurname(118),

        /** <i>Nationality</i> field. */
        Nationality(119),

        /**
         * <i>Sex/Gender</i> field.
         */
        Sex(120),

        /**
         * <i>Birth Province</i> field.
         */
        BirthProvince(121),

        /**
         * <i>Parent's Name</i> field. Contains full name of document holder's
         * parents (in one field).
         */
        ParentsName(122),

        /**
         * <i>Father's Name</i> field. Contains full name of document holder's
         * father in one field (if it is not possible to distinguish given and
         * last name).
         */
        FatherName(123), MaritalStatus(124),

        /**
         * <i>Father's Givenname</i> field.
         */
        FatherGivenname(125),

        /**
         * <i>Father's Surname</i> field.
         */
        FatherSurname(126),

        /** <i>Document Number</i> field. */
        DocumentNumber(130),

        /** <i>Type</i> field. */
        Type(131),

        /** <i>Issue Country</i> field. */
        IssueCountry(132),

        /** <i>Issue Place</i> field. */
        IssuePlace(133),

        /** <i>Issue State</i> field. */
        IssueState(134),

        /** <i>Issue date</i> field. */
        IssueDate(135),

        /** <i>Expiry Date</i> field. */
        ExpiryDate(136),

        /**
         * <i>Issue organisation</i> field.
         */
        IssueOrg(137),

        /**
         * <i>Provisional licence End date</i> field.
         */
        ProvisionalEndDate(138),

        /**
         * <i>Personal Number</i> field. Various documents refer to it in their
         * own way.
         */
        PersonalNumber(140),

        /** <i>Health Insurance Number</i> field. */
        HealthInsNumber(141),

        /** <i>Registration Number</i> field. */
        RegistrationNumber(142),

        /** <i>DUF Number</i> field. */
        DUFNumber(143),

        /** <i>Card Access Number</i> field. */
        CAN(144),

        /**
         * <i>Document type</i> code field.
         */
        DocType(149),

        /**
         * <i>Document page</i> field.
         */
        DocPage(150),

        /**
         * <i>Document type. </i>Contains name of document type if possible.
         * Values of this field are Identity Card, Passport, Visa, Residence
         * Permit, etc.
         */
        DocTypeDisc(151),

        /** <i>Personal Data-1</i> field. */
        PersonalData1(160),

        /** <i>Personal Data-2</i> field. */
        PersonalData2(161),

        /**
         * <i>Address</i> field. This is the allowed address or address of
         * residence.
         */
        Address(200),

        /** <i>Address Zip code</i> field. */
        AddressZip(201),

        /** <i>Address City</i> field. */
        AddressCity(202),

        /** <i>Address Street</i> field. */
        AddressStreet(203),

        /** <i>Address House</i> field. */
        AddressHouse(204),

        /** <i>Address Flat</i> field. */
        AddressFlat(205), AddressDate(206), AddressState(209), AddressProvince(210), AddressMunicipality(
                        212),

        /** <i>Temporary address</i> field. */
        TempAddress(220),

        /** <i>Temporary address Zip code</i> field. */
        TempAddressZip(221),

        /** <i>Temporary address City</i> field. */
        TempAddressCity(222),

        /** <i>Temporary address Street</i> field. */
        TempAddressStreet(223),

        /** <i>Temporary address House</i> field. */
        TempAddressHouse(224),

        /** <i>Temporary address Flat</i> field. */
        TempAddressFlat(225),

        /** <i>Temporary address date start</i> field. */
        TempAddressDate(226),

        /** <i>Temporary address date end</i> field. */
        TempAddressDateEnd(227),

        /** <i>Temporary address State</i> field. */
        TempAddressState(229),

        /** <i>Temporary address Province</i> field. */
        TempAddressProvince(230),

        /** <i>Temporary address Municipality</i> field. */
        TempAddressMunicipality(232),

        /**
         * <i>Valid for area </i>field. Usually document is valid for
         * <I>this</I> area.
         */
        ValidArea(240),

        /**
         * <i>Start of validity.</i>The date from which document becomes valid.
         */
        StartOfValidity(241),

        /** <i>Number of entries.</i>Valid for visa. */
        NumberOfEntries(242),

        /** <i>Duration of stay.</i>Valid for visa. */
        DurationOfStay(243),

        /** <i>Bank Account Number</i> field. */
        BankAccount(302),

        /** <i>Place of departure</i> field. Airport name or code. */
        FromAddress(320),

        /** <i>Place of destination</i> field. Airport name or code. */
        DestAddress(321),

        /** <i>Flight number</i> field. E.g. "AZ0012". */
        FlightNo(322),

        /** <i>Compartment preference</i> field. */
        Compartment(323),

        /** <i>Seat number</i> field. */
        SeatNo(324),

        /**
         * <i>Check In reservation sequence number</i> field.
         */
        CheckInSequenceNo(325),

        /** <i> Portrait image.</i> */
        Face(400),

        /**
         * <i>Composite MRZ.</i>Composite MRZ field.
         */
        CompositeMrz(410),

        /**
         * <i>Signature image.</i>Signature image usually gained from the
         * document.
         */
        Signature(420),

        /**
         * <i>Fingerprint feature</i> field.
         */
        Fingerprint(430),

        /**
         * <i>Iris feature</i> field.
         */
        Iris(440),

        /**
         * <i>General Biometry Feature Data</i> field.
         */
        BiometricData(450),

        /** <i>Height</i> field. */
        Height(490),

        /** <i>Weight</i> field. */
        Weight(491),

        /** <i>Eye color</i> field. */
        EyeColor(492),

        /** <i>Hair color</i> field. */
        HairColor(493),

        /** <i>Authenticity check</i> field. */
        Authenticity(500),

        /**
         * <i>Authenticity check </i>field.
         */
        Authenticity1(501),

        /**
         * <i>Authenticity check </i>field.
         */
        Authenticity2(502),

        /**
         * <i>Authenticity check </i>field.
         */
        Authenticity3(503),

        /**
         * <i>Authenticity check </i>field.
         */
        Authenticity4(504),

        /**
         * <i>Authenticity check </i>field.
         */
        Authenticity5(505),

        /** <i>Telephone number</i> field. */
        Telephone(600),

        /** <i>Profession</i> field. */
        Profession(601),

        /** <i>Title</i> field. */
        Title(602),

        /** <i>Personal summary</i> field. */
        PersonalSummary(603),

        /** <i>Proof of citizenship</i> field. */
        ProofOfCitizenship(604),

        /** <i>Other travel document numbers</i> field. */
        OtherTdNumbers(605),

        /** <i>Custody information</i> field. */
        CustodyInformation(606),

        /** <i>Other name</i> field. */
        OtherName(607),

        /** <i>Other people</i> field. */
        OtherPeople(608),

        /** <i>Observations</i> field. */
        Observations(609),

        /** <i>Tax or Exit requirements</i> field. */
        Tax(610),

        /**
         * <i>Image </i>field. Usually a document scan or photo (front side).
         */
        FrontImage(611),

        /**
         * <i>Image field</i> field. Usually a document scan or photo (rear
         * side).
         */
        RearImage(612),

        /** <i>Personalization date.</i> */
        PersonalizationDate(613),

        /** <i>Personalization system</i> field. */
        PersonalizationSystem(614),

        /** <i>Organ donor</i> field. */
        OrganDonor(615),

        /** <i>Remarks.</i> */
        Remarks(616),

        /** <i>Blood type.</i> */
        BloodType(617),

        /**
         * <i>Rank</i> field.
         */
        Rank(618),

        /**
         * <i>Service branch</i> field.
         */
        ServiceBranch(619),

        /** <i>Vehicle Classes (CAR)</i> field. */
        CAR(620),

        /**
         * <i>Restrictions/Endorsements (CHR)</i> field.
         */
        CHR(621),

        /**
         * <i>Document characteristics</i> field. The data field delivered by
         * internal graphical document analysis, not a field as such.
         */
        LowLevel(997),

        /**
         * <i>Document format check </i>field. The data field delivered by
         * format check, not a field as such.
         */
        FormatCheck(998),

        /**
         * <i>Document description </i>field. It collects all data (formatted
         * and checked) to allow a comprehensive analysis of document.
         */
        DocumentDescriptor(999),

        /**
         * <i>B900 check</i> field.
         */
        B900(1551),

        /**
         * <i> Composite field Viz Auth</i> field.
         */
        CompositeVizAuth(2500),

        /**
         * <i>Dull check</i> field.
         */
        DullCheck(2551),

        /**
         * <i>Security fibres</i> field.
         */
        SecurityFibres(2553),

        /**
         * <i>Document COM</i> field.
         */
        COM(4194804),

        /**
         * <i>Document Data Group 1</i> field (ICAO).
         */
        DG1(COM.id + 1),

        /**
         * <i>Document Data Group 2</i> field (ICAO).
         */
        DG2(COM.id + 2),

        /**
         * <i>Document Data Group 3</i> field (ICAO).
         */
        DG3(COM.id + 3),

        /**
         * <i>Document Data Group 4</i> field (ICAO).
         */
        DG4(COM.id + 4),

        /**
         * <i>Document Data Group 5</i> field (ICAO).
         */
        DG5(COM.id + 5),

        /**
         * <i>Document Data Group 6</i> field (ICAO).
         */
        DG6(COM.id + 6),

        /**
         * <i>Document Data Group 7</i> field (ICAO).
         */
        DG7(COM.id + 7),

        /**
         * <i>Document Data Group 8</i> field (ICAO).
         */
        DG8(COM.id + 8),

        /**
         * <i>Document Data Group 9</i> field (ICAO).
         */
        DG9(COM.id + 9),

        /**
         * <i>Document Data Group 10</i> field (ICAO).
         */
        DG10(COM.id + 10),

        /**
         * <i>Document Data Group 11</i> field (ICAO).
         */
        DG11(COM.id + 11),

        /**
         * <i>Document Data Group 12</i> field (ICAO).
         */
        DG12(COM.id + 12),

        /**
         * <i>Document Data Group 13</i> field (ICAO).
         */
        DG13(COM.id + 13),

        /**
         * <i>Document Data Group 14</i> field (ICAO).
         */
        DG14(COM.id + 14),

        /**
         * <i>Document Data Group 15</i> field (ICAO).
         */
        DG15(COM.id + 15),

        /**
         * <i>Document Data Group 16</i> field (ICAO).
         */
        DG16(COM.id + 16),

        /**
         * <i>Card Access Data</i> field.
         */
        CardAccess(4194832),

        /**
         * <i>Card Security Data</i> field.
         */
        CardSecurity(CardAccess.id + 1),

        /**
         * <i>Card CVCA ref Data</i> field.
         */
        CVCA(CardAccess.id + 2),

        /**
         * <i>Document Data Group SOD.</i> Signed hashes of data groups.
         */
        SOD(CardAccess.id + 3),

        /**
         * <i>Document certificate DS.</i> Body of document signer certificate.
         */
        CertDS(CardAccess.id + 4),

        /**
         * <i>Document certificate CSCA.</i> Body of country signing certificate.
         */
        CertCSCA(CardAccess.id + 5),

        /**
         * <i>Passive Authentication </i>field. Authentication data fields.
         */
        AuthPassive(4194855),

        /**
         * <i> Terminal Authentication EAC </i>field.
         */
        AuthTerminal(AuthPassive.id + 1),

        /**
         * <i>PACE Authentication </i>field.
         */
        AuthPACE(AuthPassive.id + 2),

        /**
         * <i>BAC Authentication </i>field. Authentication data fields. Basic
         * Access Control
         */
        AuthBAC(AuthPassive.id + 3),

        /**
         * <i>Chip Authentication EAC </i>field.
         */
        AuthChip(AuthPassive.id + 4),

        /**
         * <i>Active Authentication </i>field.
         */
        AuthActive(AuthPassive.id + 5),

        /**
         * <i>Application Selection </i>field.
         */
        AuthSelectApp(AuthPassive.id + 6),

        /**
         * <i>Basic Access Protection </i>field.
         */
        AuthBAP(AuthPassive.id + 7),

        /**
         * <i>Block Signature </i>field.
         */
        AuthBlock(AuthPassive.id + 8),

        /**
         * <i>Initialise Terminal Authentication </i>field.
         */
        AuthInitTerminal(AuthPassive.id + 9),

        /**
         * <i>Complete Terminal Authentication </i>field.
         */
        AuthCompleteTerminal(AuthPassive.id + 10),

        /**
         * <i>Storage Card Response data </i>field.
         */
        AuthStorageCard(AuthPassive.id + 11),

        /** <i>Unknown field</i> field. */
        Unknown(-1);

        /**
         * Document.enabledField takes an id modulo 4194304 and then modulo 1000, and a task entry
         * of Authenticity matches every field landing in 500 to 599. That covers Authenticity to
         * Authenticity5, CompositeVizAuth (2500 gives 500), B900 and DullCheck (551),
         * SecurityFibres (553), COM to DG16 (500 to 516), CardAccess to CertCSCA (528 to 533) and
         * AuthPassive to AuthStorageCard (551 to 562). Telephone (600) and later ids below 1000
         * fall outside. Renumbering any of these changes what an Authenticity entry selects.
         */
        final int id;

        /**
         * All is treated as a wildcard for the id in Document.enabledField, so its value 0 must
         * not be given to a real field.
         */
        FieldId(int id) {
                this.id = id;
        }

        /**
         * Linear scan over all constants. Ids with no constant, such as gaps in the numbering,
         * yield Unknown instead of null or an exception.
         */
        public static FieldId fromInteger(int i) {
                for (FieldId o : values())
                        if (o.id == i)
                                return o;
                // Ids are compared exactly, without the modulo used in field matching; Unknown has
                // id -1, so looking up -1 also returns it.
                return Unknown;
        }
}
