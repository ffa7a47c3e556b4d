#!/usr/bin/perl
# Rewrites an unpacked AAR's res/ (built by aapt2) into what Debian's aapt v1 accepts:
#   <id name="x"/>                      -> <item type="id" name="x"/>
#   <macro name="m">v</macro>           -> dropped, every @macro/m in this AAR's res replaced by v
#   format=".." on <attr name="android:.."> -> dropped
#   "@id/x" outside values/ -> "@+id/x" (forward references)
#   <dimen name="x">30%</dimen>      -> <item type="dimen" format="fraction">
#   a repeated <attr name="n" .../> inside one <declare-styleable> -> the repeat dropped
#   res dirs for API 31 and later (-v31 ...) -> dropped: Debian's framework-res.apk (API 29) lacks what they name
#   <attr name="android:lStar"/> -> dropped (API 31); android-prepare.sh aliases the R field it would give
use strict; use warnings; use File::Find; use File::Path qw(remove_tree);
my $res = shift or die "usage: $0 AAR_DIR/res\n";
opendir my $dh, $res or die; remove_tree("$res/$_") for grep { /-v(3[1-9]|[4-9][0-9])(-|$)/ } readdir $dh; closedir $dh;
my (@xml, %macro);
find(sub { push @xml, $File::Find::name if /\.xml$/ }, $res);
for my $f (grep { m{/values[^/]*/[^/]+\.xml$} } @xml) {
  open my $in, '<', $f or die; local $/; my $t = <$in>; close $in;
  while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $macro{$1} = $2 }
}
for my $f (@xml) {
  open my $in, '<', $f or die; my @lines = <$in>; close $in;
  my ($out, $changed, %seen, $in_styleable) = ('', 0);
  for my $l (@lines) {
    my $o = $l;
    if ($f =~ m{/values[^/]*/}) {
      $l =~ s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
      $l =~ s{<dimen\s+name="([^"]+)"\s*>\s*([0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      $l =~ s{^\s*<macro\s+name="[^"]+"\s*>.*?</macro>\s*$}{}s;
      if ($l =~ /<declare-styleable\b/) { $in_styleable = 1; %seen = () }
      if ($l =~ m{</declare-styleable>}) { $in_styleable = 0 }
      # android: attrs are only referenced, never (re)defined: a format on them makes aapt v1 see a definition
      $l =~ s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*\bname="android:)}{$1$2}g;
      $l =~ s{(<attr\b[^>]*\bname="android:[^"]*")\s+format="[^"]*"}{$1}g;
      $l =~ s{^\s*<attr\s+name="android:lStar"\s*/>\s*$}{}s;
      if ($in_styleable && $l =~ m{^\s*<attr\b[^>]*\bname="([^"]+)"[^>]*/>\s*$}) {
        $l = '' if $seen{$1}++;
      }
    }
    # aapt v1 fails on forward references to ids that the same file declares later with @+id
    $l =~ s{"\@id/}{"\@+id/}g unless $f =~ m{/values[^/]*/};
    $l =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge for 1..3;
    $changed ||= ($l ne $o); $out .= $l;
  }
  if ($changed) { open my $w, '>', $f or die; print $w $out; close $w }
}
